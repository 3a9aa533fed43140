/*
 * Callable object that closes the delete confirmation by clearing the shared flag.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class DeleteConfirmCancel(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        showDeleteConfirm.value = false
    }
}
