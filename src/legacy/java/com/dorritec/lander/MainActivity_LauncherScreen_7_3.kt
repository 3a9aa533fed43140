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

/**
 * Content of the launcher's scaffold: picks one screen by the selected tab and passes each the
 * shared state and callbacks it needs.
 */
private class MainActivity_LauncherScreen_7_3(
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
        // The scaffold padding is applied before the background, so the dark fill starts inside
        // the bars rather than under them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(darkBg),
            contentAlignment = Alignment.TopStart
        ) {
            // Tabs 0 to 2 map to hall, layouts and game settings; any other value falls through to
            // the profile screen.
            when (tab) {
                // The hall is enabled only while nothing is busy; joining a server goes through
                // the callback built here.
                0 -> HallScreen(hall, !busy, MainActivity_LauncherScreen_7_3_1_1(activity, authFailedMsg, isJoining, busy, settings, layouts, pendingActionLabel, pendingAction))
                1 -> run {
                    val i2 = layoutPage.intValue
                    // Keyed on layoutPage so the page-change callback is rebuilt only when the
                    // state object itself changes, not on every page value.
                    val function1 = remember(layoutPage) { MainActivity_LauncherScreen_7_3_1_2_1(layoutPage) }
                    LayoutsScreen(layouts, cloud, i2, function1)
                }
                2 -> GameSettingsScreen(settings)
                else -> {
                    val username = activity.api.username
                    val status = activity.updates.status
                    val checking = activity.updates.checking
                    val function1 = MainActivity_LauncherScreen_7_3_1_3(activity, busy, settings, layouts, pendingActionLabel, pendingAction)
                    // Remembered without keys: it only toggles showAiChat, whose state object
                    // stays the same across recompositions.
                    val function2 = remember { MainActivity_LauncherScreen_7_3_1_4_1(showAiChat) }
                    val function3 = MainActivity_LauncherScreen_7_3_1_5(activity, busy, settings, layouts, pendingActionLabel, pendingAction)
                    // Controls are disabled while busy; the version string is passed as a fixed
                    // literal.
                    ProfileScreen(username, "3.0.8", !busy, status, checking, function1, function2, function3)
                }
            }
        }
    }
}
