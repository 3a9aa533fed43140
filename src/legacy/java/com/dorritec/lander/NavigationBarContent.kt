/*
 * Emits the four bottom-bar items inside the bar's row scope.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.textMuted

    // One item per launcher tab; all items are disabled while busy.
    @Composable
    internal fun RowScope.NavigationBarContent(
        tab: Int,
        busy: Boolean,
        activity: MainActivity,
    ) {
        // List order fixes the index each tab is clicked and drawn with, from 0 for the first
        // label to 3 for the last.
        val tabs = listOf("大厅", "布局", "设置", "我的")
        // Selection is index equal to tab, so tab = 2 marks only the third item and a value
        // outside 0 to 3 marks none; selected items turn amber over a transparent indicator.
        tabs.forEachIndexed { index, s ->
            NavigationBarItem(
                selected = tab == index,
                onClick = { activity.onLauncherTabClick(index) },
                icon = { activity.launcherTabIcon(index, tab) },
                enabled = !busy,
                label = { Text(s) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = accentAmber,
                    selectedTextColor = accentAmber,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = textMuted,
                    unselectedTextColor = textMuted,
                ),
            )
        }
    }
