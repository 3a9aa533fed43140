/*
 * Upload success callback that clears uploading before calling onDismiss, so the flag is false
 * whatever onDismiss does.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class CloudUploadDialogOnSuccess(
    private val onDismiss: () -> Unit,
    private val uploading: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        uploading.value = false
        onDismiss()
    }
}
