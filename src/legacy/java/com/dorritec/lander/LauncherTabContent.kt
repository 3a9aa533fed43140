/*
 * Shows the launcher body for the selected tab inside a full-size dark box that applies the given
 * padding. Each composition picks one screen by tab index and wires it to callback objects built
 * from the activity, workspace states and mutable flags held by the instance. The busy flag is
 * inverted into each screen's enabled argument.
 */
package com.dorritec.lander

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dorritec.lander.ui.CloudLayoutState
import com.dorritec.lander.ui.GameSettingsScreen
import com.dorritec.lander.ui.HallScreen
import com.dorritec.lander.ui.HallState
import com.dorritec.lander.ui.LayoutWorkspaceState
import com.dorritec.lander.ui.LayoutsScreen
import com.dorritec.lander.ui.ProfileScreen
import com.dorritec.lander.ui.SettingsWorkspaceState
import com.dorritec.lander.ui.theme.darkBg

private class LauncherTabContent(
    private val tab: Int,
    private val hall: HallState,
    private val busy: Boolean,
    private val layouts: LayoutWorkspaceState,
    private val cloud: CloudLayoutState,
    private val layoutPage: MutableIntState,
    private val settings: SettingsWorkspaceState,
    private val activity: MainActivity,
    private val authFailedMsg: MutableState<String>,
    private val isJoining: MutableState<Boolean>,
    private val pendingActionLabel: MutableState<String>,
    private val pendingAction: MutableState<() -> Unit>,
    private val showAiChat: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(darkBg),
            contentAlignment = Alignment.TopStart
        ) {
            // Tabs 0, 1 and 2 map to hall, layouts and game settings; every other value, negative
            // ones included, falls through to the profile screen.
            when (tab) {
                0 -> HallScreen(hall, !busy, JoinServerHandler(activity, authFailedMsg, isJoining, busy, settings, layouts, pendingActionLabel, pendingAction))
                1 -> run {
                    val page = layoutPage.intValue
                    // Keyed on the state object, so the same setter is reused until a different
                    // MutableIntState is passed; reading intValue above makes page changes
                    // recompose this branch.
                    val onPage = remember(layoutPage) { LayoutPageSetter(layoutPage) }
                    LayoutsScreen(layouts, cloud, page, onPage)
                }
                2 -> GameSettingsScreen(settings)
                else -> {
                    val username = activity.api.username
                    val status = activity.updates.status
                    val checking = activity.updates.checking
                    // Unlike the assistant callback, the update-check and logout items are rebuilt
                    // on every recomposition with the current busy value.
                    val onCheckUpdate = CheckUpdatesItem(activity, busy, settings, layouts, pendingActionLabel, pendingAction)
                    // Remembered without keys, so it keeps whichever showAiChat state was passed
                    // on first composition.
                    val onAssistant = remember { ShowAiChatSetter(showAiChat) }
                    val onLogout = LogOutItem(activity, busy, settings, layouts, pendingActionLabel, pendingAction)
                    ProfileScreen(username, "3.0.8", !busy, status, checking, onCheckUpdate, onAssistant, onLogout)
                }
            }
        }
    }
}
