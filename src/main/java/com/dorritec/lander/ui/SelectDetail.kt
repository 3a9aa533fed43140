/*
 * Callback that stores the chosen LayoutItem in the detail holder, replacing any earlier choice.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState
import com.dorritec.lander.net.LayoutItem

private class SelectDetail(private val detailState: MutableState<LayoutItem?>) : (LayoutItem) -> Unit {
    override fun invoke(item: LayoutItem) {
        detailState.value = item
    }
}
