/*
 * Renders the inside of one chat bubble, choosing how to show the message text by whether it came
 * from the user.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.ChatMessage
import com.dorritec.lander.ui.MarkdownText
import com.dorritec.lander.ui.theme.AccentGreen

class ChatBubbleContent(
    private val isUser: Boolean,
    private val msg: ChatMessage,
) : @Composable () -> Unit {
      @Composable
      override fun invoke() {
          if (isUser) {
              Text(
                  text = msg.content,
                  color = AccentGreen,
                  fontSize = 14.sp,
                  lineHeight = 20.sp,
                  modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
              )
          } else {
              // Any message not from the user goes through MarkdownText. Both branches share the
              // same padding, so bubble contents line up whatever the sender.
              MarkdownText(
                  text = msg.content,
                  modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
              )
          }
      }
  }
