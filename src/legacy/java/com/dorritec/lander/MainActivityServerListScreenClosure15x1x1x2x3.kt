package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class MainActivityServerListScreenClosure15x1x1x2x3(
    private val activity: MainActivity,
    private val showStoragePermissionDialogDelegate: MutableState<Boolean>,
    private val showLayoutDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The layout dialog is shown only once storage permission is held; otherwise the
        // permission dialog is raised instead, never both.
        if (!activity.hasStoragePermission()) {
            showStoragePermissionDialogDelegate.value = true
        } else {
            showLayoutDialogDelegate.value = true
        }
    }
}
