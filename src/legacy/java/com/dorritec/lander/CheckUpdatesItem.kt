/*
 * Packages a menu click that runs the update check through the activity's launcherWithSavedDraft,
 * as a no-argument function object that UI code can hold and call.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState
import com.dorritec.lander.ui.LayoutWorkspaceState
import com.dorritec.lander.ui.SettingsWorkspaceState

    internal class CheckUpdatesItem(
        private val activity: MainActivity,
        private val busy: Boolean,
        private val settings: SettingsWorkspaceState,
        private val layouts: LayoutWorkspaceState,
        private val pendingActionLabel: MutableState<String>,
        private val pendingAction: MutableState<() -> Unit>,
    ) : () -> Unit {
        override fun invoke() {
            // busy is a plain Boolean captured at construction, so a later change is not seen
            // here; the fixed label and a fresh CheckUpdatesAction go last.
            activity.launcherWithSavedDraft(
                busy,
                settings,
                layouts,
                pendingActionLabel,
                pendingAction,
                "检查更新",
                CheckUpdatesAction(activity),
            )
        }
    }
