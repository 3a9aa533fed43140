/*
 * Adapts a key function over index and message to an index-only lookup in items.
 */
package com.dorritec.lander

class IndexedChatMessageKey(
    private val key: (Int, ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
