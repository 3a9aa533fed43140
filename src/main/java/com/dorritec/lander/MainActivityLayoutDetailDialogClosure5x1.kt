package com.dorritec.lander

import androidx.compose.runtime.MutableState

/**
 * Dismiss handler that only closes the delete confirmation and performs no deletion.
 */
internal class MainActivityLayoutDetailDialogClosure5x1(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        showDeleteConfirm.value = false
    }
}
