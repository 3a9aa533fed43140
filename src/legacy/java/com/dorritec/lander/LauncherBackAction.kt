/*
 * Handles a back press as a function object. It ignores the press while busy and moves to tab 0
 * from any other tab. On tab 0 it passes an app-exit, labelled 退出应用 and ending in activity.finish,
 * through launcherScreenWithSavedDraft.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

import com.dorritec.lander.ui.LayoutWorkspaceState
import com.dorritec.lander.ui.SettingsWorkspaceState

private class LauncherBackAction(
    private val busy: Boolean,
    private val activity: MainActivity,
    private val settings: SettingsWorkspaceState,
    private val layouts: LayoutWorkspaceState,
    private val pendingAction: MutableState<(() -> Unit)?>,
    private val tab: Int,
    private val pendingActionLabel: MutableState<String>
  ) : () -> Unit {
    override fun invoke() {
        if (!busy) {
                                // busy and tab are copied in at construction, so each instance
                                // acts on the values current when it was built.
                                if (tab != 0) activity.homeTab.intValue = 0
                                else launcherScreenWithSavedDraft(busy, settings, layouts, pendingActionLabel, pendingAction, "退出应用") { activity.finish() }
                            }
    }
}
