/*
 * Callback that resets the shared confirmDelete flag to false and does nothing else.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class CloudLayoutDetailDialogCancelConfirm(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        confirmDelete.value = false
    }
}
