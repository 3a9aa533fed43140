/*
 * Closes the announcement dialog by setting showDialogState to false when the Close button is
 * tapped.
 */
package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 公告对话框的关闭按钮.
 */
internal class AnnouncementCloseButton(
    private val showDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // remember keeps one onClick lambda across recompositions.
        TextButton(
            onClick = remember { { showDialogState.value = false } }
        ) {
            Text(text = "关闭")
        }
    }
}
