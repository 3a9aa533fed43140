/*
 * Callback that clears the shared confirmDelete flag before calling onDelete, so the flag is
 * already false even if onDelete throws.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class CloudLayoutDetailDialogConfirmDelete(
    private val onDelete: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        confirmDelete.value = false
        onDelete()
    }
}
