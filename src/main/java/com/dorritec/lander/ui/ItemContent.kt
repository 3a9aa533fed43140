/*
 * Adapts a list of icon rows to the index-based content lambda of a lazy list, drawing the row at
 * each index with LayoutIconRow and ignoring the item scope.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.Pair

internal class ItemContent(
    private val items: List<List<Pair<String, String>>>,
    private val onSelect: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        LayoutIconRow(items[index], onSelect)
    }
}
