/*
 * Dismiss callback for the storage-permission dialog, which clears only that dialog's visibility
 * flag.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class StoragePermissionDialogDismiss(
    private val showStoragePermissionDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStoragePermissionDialog.value = false
    }
}
