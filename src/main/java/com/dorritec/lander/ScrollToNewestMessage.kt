/*
 * Suspends while animating the chat list to the last message. With no messages nothing scrolls,
 * since the target index would be -1.
 */
package com.dorritec.lander

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dorritec.lander.ui.ChatMessage
import kotlinx.coroutines.CoroutineScope

// Scrolls the chat list to the newest message.
class ScrollToNewestMessage(
    private val listState: LazyListState,
    private val messagesState: MutableState<List<ChatMessage>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (messagesState.value.isNotEmpty()) {
            listState.animateScrollToItem(messagesState.value.size - 1)
        }
    }
}
