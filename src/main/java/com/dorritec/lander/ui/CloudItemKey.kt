/*
 * Builds an item key by prefixing the item's id, so id 7 gives "cloud-7".
 */
package com.dorritec.lander.ui

import com.dorritec.lander.net.LayoutItem

internal object CloudItemKey : (LayoutItem) -> Any {
    override fun invoke(item: LayoutItem): Any = "cloud-${item.id}"
}
