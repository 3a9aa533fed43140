/*
 * Stores the game revision each workspace was last loaded at in counters owned by the caller, so
 * they outlive this effect. The effect relaunches whenever tab or gameRevision changes and
 * compares these counters with the current revision.
 */
package com.dorritec.lander

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState

import com.dorritec.lander.ui.LayoutWorkspaceState
import com.dorritec.lander.ui.SettingsWorkspaceState

@Composable
internal fun WorkspaceReloadEffect(
    activity: MainActivity, tab: Int, layouts: LayoutWorkspaceState,
    settings: SettingsWorkspaceState,
    loadedSettingsRevision: MutableIntState,
    loadedLayoutRevision: MutableIntState
) {
    // Load the open tab's workspace if it is missing or stale for the current game data
    LaunchedEffect(
        tab,
        activity.gameRevision.intValue
    ) {
        // Tab 2 is settings; a busy or dirty workspace is never reloaded, so unsaved edits
        // survive, and the counter is set only after load returns.
        if (tab == 2 && !settings.busy && !settings.dirty && (settings.snapshot === null || loadedSettingsRevision.intValue != activity.gameRevision.intValue)) {
            settings.load()
            loadedSettingsRevision.intValue = activity.gameRevision.intValue
        }
        // Tab 1 applies the same rule to layouts, using its own counter.
        if (tab == 1 && !layouts.busy && !layouts.dirty && (layouts.snapshot === null || loadedLayoutRevision.intValue != activity.gameRevision.intValue)) {
            layouts.load()
            loadedLayoutRevision.intValue = activity.gameRevision.intValue
        }
    }
}
