/*
 * Starts an upload: sets uploading, clears the error, then passes the trimmed name and description
 * to cloud.upload with callbacks that clear uploading and then either dismiss or store the error
 * message.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class CloudUploadDialogConfirm(
    private val cloud: CloudLayoutState,
    private val uploading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val name: MutableState<String>,
    private val desc: MutableState<String>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        uploading.value = true
        error.value = ""
        cloud.upload(
            name = name.value.trim(),
            desc = desc.value.trim(),
            onSuccess = CloudUploadDialogOnSuccess(onDismiss, uploading),
            onError = CloudUploadDialogOnError(uploading, error),
        )
    }
}
