/*
 * Draws the dialog's close text button, which calls onDismiss only when the shared sending flag is
 * false, the same check the dismiss-request handler makes.
 */
package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ChatDialogCloseButton(
    private val onDismiss: () -> Unit,
    private val isSendingState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Dismissing is blocked while a reply is pending.
        TextButton(
            onClick = { if (!isSendingState.value) onDismiss() }
        ) {
            Text("关闭")
        }
    }
}
