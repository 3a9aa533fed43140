/*
 * Draws the launcher's bottom bar in the dark surface color with no tonal elevation; the items
 * themselves come from NavigationBarContent, given the same three arguments.
 */
package com.dorritec.lander

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dorritec.lander.ui.theme.darkSurface

    @Composable
    internal fun LauncherNavigationBar(
        tab: Int,
        busy: Boolean,
        activity: MainActivity,
    ) {
        NavigationBar(
            containerColor = darkSurface,
            tonalElevation = 0.dp,
        ) {
            NavigationBarContent(tab, busy, activity)
        }
    }
