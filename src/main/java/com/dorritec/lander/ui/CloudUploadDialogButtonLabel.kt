/*
 * Button content that reads uploading.value during composition, so the label recomposes when the
 * flag changes; true shows the in-progress text.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CloudUploadDialogButtonLabel(
    private val uploading: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (uploading.value) "上传中…" else "上传")
    }
}
