/*
 * Renders one cloud layout row as a composable block, passing the row a remembered OpenCloudItem
 * built from the open callback and this item.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorritec.lander.net.LayoutItem

internal class CloudListItemContent(
    private val item: LayoutItem,
    private val ownerView: Boolean,
    private val onOpen: (LayoutItem) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Rebuilt only when onOpen or item changes.
        val openItem = remember(onOpen, item) {
            OpenCloudItem(onOpen, item)
        }
        CloudLayoutRow(item, ownerView, openItem)
    }
}
