/*
 * Renders the chat composer row: a rounded text field with a hint, next to a circular send button.
 * Every piece of state is a MutableState owned by the caller, so typing, the sending flag and the
 * message list are written straight back into it. Pressing send clears the field and appends the
 * user turn. It then saves that turn through LauncherApi and requests a completion over the full
 * history. Either the reply or an error entry is appended, and isSending is cleared in both cases.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.net.LauncherApi
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.textMuted
import com.dorritec.lander.ui.theme.textPrimary

/**
 * Only canSend enables the button, and the click handler does not check the text again, so the
 * caller must derive canSend from inputText and isSending.
 */
@Composable
internal fun ChatInput(
    canSend: Boolean,
    inputText: MutableState<String>,
    isSending: MutableState<Boolean>,
    api: LauncherApi,
    messages: MutableState<List<ChatMessage>>,
    sessionId: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all the width the spacer and button leave free. Padding comes
        // after clip and background, so it insets the text inside the 20 dp pill.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(darkCard)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Box stacks its children, so this hint sits under the text field and disappears once
            // the first character is typed.
            if (inputText.value.isEmpty()) {
                Text(
                    text = "输入你的问题",
                    color = textMuted,
                    fontSize = 14.sp,
                )
            }
            // Disabled while a request is pending so the text cannot change mid-send, and it grows
            // to four lines before scrolling.
            BasicTextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSending.value,
                textStyle = TextStyle(
                    color = textPrimary,
                    fontSize = 14.sp,
                ),
                maxLines = 4,
                cursorBrush = SolidColor(accentAmber),
            )
        }

        Spacer(Modifier.width(8.dp))

        // Circular send button
        Button(
            onClick = {
                val text = inputText.value.trim()
                inputText.value = ""
                messages.value = messages.value + ChatMessage("user", text)
                isSending.value = true

                // Persist the user message
                api.saveChatMessage(sessionId.value, "user", text, {}) {}

                api.aiChatCompletion(messages.value, { reply ->
                    isSending.value = false
                    // messages.value is read when the callback runs, so the reply goes after the
                    // list as it stands then. The save passes empty callbacks, so a failed save is
                    // not reported.
                    messages.value = messages.value + ChatMessage("assistant", reply)
                    // Persist the assistant reply
                    api.saveChatMessage(sessionId.value, "assistant", reply, {}) {}
                }) { error ->
                    isSending.value = false
                    // An error is shown as an assistant entry carrying the error text, but unlike
                    // a reply it is not saved to the session.
                    messages.value = messages.value + ChatMessage("assistant", "错误: $error")
                }
            },
            modifier = Modifier.height(40.dp),
            enabled = canSend,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                disabledContainerColor = darkCard,
                disabledContentColor = textMuted,
            ),
            contentPadding = PaddingValues(horizontal = 18.dp),
        ) {
            // The button's 40 dp height matches the field's minimum height, so both line up at a
            // single line of text.
            Text("发送", fontSize = 14.sp)
        }
    }
}
