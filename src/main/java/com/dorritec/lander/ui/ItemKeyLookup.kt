/*
 * Wraps a per-row key function so a lazy list can ask for it by index into items.
 */
package com.dorritec.lander.ui

internal class ItemKeyLookup(
    private val key: (List<Pair<String, String>>) -> String,
    private val items: List<List<Pair<String, String>>>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
