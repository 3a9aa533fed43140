package com.dorritec.lander

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import com.dorritec.lander.ui.ChatBubble
import com.dorritec.lander.ui.ChatMessage

/**
 * Fills the chat list with one row per message, plus a trailing typing row while sending. Messages
 * have no keys, so rows are tracked by position.
 */
class ChatMessageList(
    private val messagesState: MutableState<List<ChatMessage>>,
    private val isSendingState: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * The list is read once, so rows and keys come from the same snapshot.
     */
    override fun invoke(scope: LazyListScope) {
        val items = messagesState.value
        // The index is unused; each message is drawn by the chat screen's bubble.
        scope.itemsIndexed(items) { _, message ->
            ChatBubble(message)
        }
        // Extra row shown while waiting for the reply.
        if (isSendingState.value) {
            // This row comes after all messages, so scrolling to the last message index leaves it
            // just below.
            scope.item {
                Text("…")
            }
        }
    }
}
