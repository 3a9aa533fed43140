/*
 * Switches to the tab at the index fixed at construction by updating the shared tab state.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableIntState

internal class SelectLayoutTabAction(
    private val index: Int,
    private val selectedTab: MutableIntState
) : () -> Unit {
    override fun invoke() {
        MainActivity.setSelectedTab(selectedTab, index)
    }
}
