/*
 * Adapts the activity's launcherJoin into a function that takes a GameServer, so a server list can
 * call it with the chosen entry.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState
import com.dorritec.lander.net.GameServer
import com.dorritec.lander.ui.LayoutWorkspaceState
import com.dorritec.lander.ui.SettingsWorkspaceState

    internal class JoinServerHandler(
        private val activity: MainActivity,
        private val authFailedMsg: MutableState<String>,
        private val isJoining: MutableState<Boolean>,
        private val busy: Boolean,
        private val settings: SettingsWorkspaceState,
        private val layouts: LayoutWorkspaceState,
        private val pendingActionLabel: MutableState<String>,
        private val pendingAction: MutableState<() -> Unit>,
    ) : (GameServer) -> Unit {
        /**
         * Forwards all captured state plus the chosen server as the last argument; the
         * MutableState holders are shared with whoever built this handler, but busy is a copy
         * fixed at construction.
         */
        override fun invoke(server: GameServer) {
            activity.launcherJoin(
                authFailedMsg,
                isJoining,
                busy,
                settings,
                layouts,
                pendingActionLabel,
                pendingAction,
                server,
            )
        }
    }
