/*
 * Builds the body of a chat dialog as a composable function object, with a scrollable message list
 * above an input row made of a text field and a send button. The caller owns all six state holders
 * passed in. This body reads the input text and the sending flag to decide what is enabled. It
 * then hands the holders on to ChatMessageList, ChatInputChange, SendChatMessageAction and
 * ChatSendIcon. Because the values are read through MutableState inside invoke, changes to them
 * recompose the list, the field and the button.
 */
package com.dorritec.lander

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.AccentGreen
import com.dorritec.lander.ui.theme.DarkCard
import com.dorritec.lander.ui.theme.DividerColor
import com.dorritec.lander.ui.theme.TextPrimary

/**
 * Implements the composable function type, so an instance can go wherever a composable content
 * lambda is expected. It keeps no state of its own, only references to the states it was given.
 */
class ChatDialogBody(
    private val listState: LazyListState,
    private val messages: MutableState<List<ChatMessage>>,
    private val activity: MainActivity,
    private val isSending: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val sessionId: MutableState<String>
) : @Composable () -> Unit {
      @Composable
      override fun invoke() {
          // The list has weight 1f, so it takes whatever height the column has left after the
          // spacer and input row, and the input row stays below it.
          Column(
              modifier = Modifier
                  .fillMaxWidth()
              ,
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
          ) {
              // Messages list
              LazyColumn(
                  state = listState,
                  modifier = Modifier
                      .fillMaxWidth()
                      .weight(1f),
                  contentPadding = PaddingValues(vertical = 8.dp),
                  verticalArrangement = Arrangement.spacedBy(10.dp),
                  content = ChatMessageList(messages, activity, isSending)
              )

              // Input row
              Spacer(modifier = Modifier.height(8.dp))
              Row(
                  modifier = Modifier
                      .fillMaxWidth(),
                  verticalAlignment = Alignment.CenterVertically,
              ) {
                  // Whitespace-only input counts as empty: "   " trims to "", so the send button
                  // stays disabled.
                  val isTextEmpty = inputText.value.trim().isEmpty()
                  // Sending is blocked while a send is in progress even when text is present, and
                  // the same flag disables the text field below.
                  val canSend = !isTextEmpty && !isSending.value

                  // The change handler is wrapped in remember, so the same ChatInputChange
                  // instance is reused across recompositions instead of being rebuilt on each
                  // keystroke. With singleLine off and maxLines = 3, the field grows to three
                  // lines before its text scrolls.
                  OutlinedTextField(
                      value = inputText.value,
                      onValueChange = remember { ChatInputChange(inputText) },
                      modifier = Modifier.weight(1f),
                      placeholder = { Text("Type a message...", fontSize = 14.sp) },
                      enabled = !isSending.value,
                      singleLine = false,
                      maxLines = 3,
                      textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
                      colors = OutlinedTextFieldDefaults.colors(
                          focusedBorderColor = AccentGreen,
                          unfocusedBorderColor = DividerColor,
                          focusedContainerColor = DarkCard,
                          unfocusedContainerColor = DarkCard,
                          cursorColor = AccentGreen,

                      ),
                      shape = RoundedCornerShape(12.dp)
                  )

                  Spacer(modifier = Modifier.width(8.dp))

                  // A new SendChatMessageAction is built on each recomposition from the current
                  // state holders. The circular background follows canSend: green when a send is
                  // allowed and the card colour otherwise.
                  IconButton(
                      onClick = SendChatMessageAction(activity, inputText, isSending, messages, sessionId),
                      enabled = canSend,
                      modifier = Modifier
                          .size(44.dp)
                          .background(
                              if (canSend) AccentGreen else DarkCard,
                              CircleShape
                          ),
                      content = ChatSendIcon(inputText, isSending)
                  )
              }
          }

      }
  }
