/*
 * Draws the send arrow in a color computed from the shared input and sending states. The test
 * trims first, so input of only spaces stays muted. It is the same test the send action makes
 * before sending, so black means a press will send.
 */
package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.textMuted

class ChatSendIcon(
    private val inputTextState: MutableState<String>,
    private val isSendingState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Send icon is highlighted only when there is text and nothing is pending.
        Text(
            text = "➤",
            color = if (inputTextState.value.trim()
                    .isNotEmpty() && !isSendingState.value
            ) Color.Black else textMuted,
            fontSize = 18.sp
        )
    }
}
