/*
 * Wraps a per-row content type function so a lazy list can ask for it by index into items.
 */
package com.dorritec.lander.ui

internal class ItemContentTypeLookup(
    private val contentType: (List<Pair<String, String>>) -> Any?,
    private val items: List<List<Pair<String, String>>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
