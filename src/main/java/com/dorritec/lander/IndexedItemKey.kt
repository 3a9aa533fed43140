/*
 * Turns a key function that takes an index and an item into one that takes only the index, and it
 * throws when the index is outside items.
 */
package com.dorritec.lander

class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
