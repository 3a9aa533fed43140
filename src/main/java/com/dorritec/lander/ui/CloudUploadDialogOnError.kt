/*
 * Upload error callback that clears uploading, so CloudUploadDialogCancel can dismiss again, and
 * stores message in the shared error state.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class CloudUploadDialogOnError(
    private val uploading: MutableState<Boolean>,
    private val error: MutableState<String>,
) : (String) -> Unit {
    override operator fun invoke(message: String) {
        uploading.value = false
        error.value = message
    }
}
