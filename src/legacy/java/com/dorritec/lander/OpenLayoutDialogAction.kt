/*
 * When called as a no-argument function, sets exactly one of two Compose dialog flags, choosing by
 * MainActivity's storage-permission check.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class OpenLayoutDialogAction(
    private val activity: MainActivity,
    private val showStoragePermissionDialog: MutableState<Boolean>,
    private val showLayoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!activity.hasStoragePermission()) {
            // The layout flag is left untouched, so the layout dialog opens only on a later call
            // after the permission check passes.
            showStoragePermissionDialog.value = true
        } else {
            showLayoutDialog.value = true
        }
    }
}
