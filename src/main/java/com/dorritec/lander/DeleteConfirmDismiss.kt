/*
 * Same effect as the cancel handler: dismissing clears the shared showDeleteConfirm flag.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class DeleteConfirmDismiss(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        showDeleteConfirm.value = false
    }
}
