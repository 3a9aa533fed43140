/*
 * Callback that passes its fixed LayoutItem to the given open handler when invoked.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.net.LayoutItem

internal class OpenCloudItem(
    private val onOpen: (LayoutItem) -> Unit,
    private val item: LayoutItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
