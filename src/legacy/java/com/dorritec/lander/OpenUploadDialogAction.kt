/*
 * Shows the upload dialog by setting its shared visibility state to true when invoked.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class OpenUploadDialogAction(
    private val showUploadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        MainActivity.setShowUploadDialog(showUploadDialog, true)
    }
}
