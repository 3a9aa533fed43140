/*
 * Hides the upload dialog, then asks MainActivity to reload the layout list into the shared
 * loading, error and list states.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class CloseUploadDialogAndReload(
    private val showUploadDialog: MutableState<Boolean>,
    private val activity: MainActivity,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val layouts: MutableState<List<LayoutItem>>
) : () -> Unit {
    override fun invoke() {
        MainActivity.setShowUploadDialog(showUploadDialog, false)
        // Runs only after the dialog is hidden, so the reload starts with the dialog already
        // closed.
        MainActivity.loadLayouts(activity, isLoading, errorMsg, layouts)
    }
}
