/*
 * Hides the upload dialog by setting its shared visibility state to false when invoked.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class CloseUploadDialogAction(
    private val showUploadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        MainActivity.setShowUploadDialog(showUploadDialog, false)
    }
}
