/*
 * Packages a log-out menu click as a no-argument function object that goes through the activity's
 * launcherWithSavedDraft instead of logging out directly.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState
import com.dorritec.lander.ui.LayoutWorkspaceState
import com.dorritec.lander.ui.SettingsWorkspaceState

    internal class LogOutItem(
        private val activity: MainActivity,
        private val busy: Boolean,
        private val settings: SettingsWorkspaceState,
        private val layouts: LayoutWorkspaceState,
        private val pendingActionLabel: MutableState<String>,
        private val pendingAction: MutableState<() -> Unit>,
    ) : () -> Unit {
        override fun invoke() {
            // The fixed label and a new LogOutAction are passed last; busy is the value captured
            // when this item was built.
            activity.launcherWithSavedDraft(
                busy,
                settings,
                layouts,
                pendingActionLabel,
                pendingAction,
                "退出登录",
                LogOutAction(activity),
            )
        }
    }
