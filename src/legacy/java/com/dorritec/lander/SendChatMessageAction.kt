/*
 * Sends the trimmed input text through the activity and records the exchange in the shared message
 * list. It clears the input, appends the user message and sets the sending flag before the call.
 * Both callbacks append an assistant message, either the reply or an apology holding the error
 * text, and then clear the flag, so a send attempted while a reply is pending is ignored.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

class SendChatMessageAction(
    private val activity: MainActivity,
    private val inputTextState: MutableState<String>,
    private val isSendingState: MutableState<Boolean>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val sessionIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val text = inputTextState.value.trim()
        if (text.isNotEmpty() && !isSendingState.value) {
            inputTextState.value = ""
            messagesState.value = messagesState.value + ChatMessage(
                role = "user",
                content = text
            )
            isSendingState.value = true
            // The session id returned with a reply replaces the stored one, so the next send
            // continues that session.
            activity.sendChatMessage(
                text,
                sessionIdState.value,
                { reply: String, newSession: String ->
                    sessionIdState.value = newSession
                    messagesState.value = messagesState.value + ChatMessage(
                        role = "assistant",
                        content = reply
                    )
                    isSendingState.value = false
                },
                { err: String ->
                    messagesState.value = messagesState.value + ChatMessage(
                        role = "assistant",
                        content = "抱歉，出了点问题喵～ ($err)"
                    )
                    isSendingState.value = false
                }
            )
        }
    }
}
