/*
 * Closes the storage-permission prompt and asks the activity for the permission, so that the
 * layout dialog opens only after the permission is granted.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class RequestStoragePermissionAction(
    private val activity: MainActivity,
    private val showStoragePermissionDialog: MutableState<Boolean>,
    private val showLayoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStoragePermissionDialog.value = false
        // showLayoutDialog is set only inside the onGranted callback, so the layout dialog waits
        // on the grant.
        activity.requestStoragePermission(onGranted = { showLayoutDialog.value = true })
    }
}
