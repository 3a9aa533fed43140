/*
 * Callback that sets the shared confirmDelete flag to true; CloudLayoutDetailDialogCancelConfirm
 * and CloudLayoutDetailDialogConfirmDelete set it back.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class CloudLayoutDetailDialogShowConfirm(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        confirmDelete.value = true
    }
}
