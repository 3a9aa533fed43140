/*
 * Cancel callback that calls onDismiss only while uploading is false, so a dismiss during an
 * upload is dropped.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class CloudUploadDialogCancel(
    private val onDismiss: () -> Unit,
    private val uploading: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        if (!uploading.value) onDismiss()
    }
}
