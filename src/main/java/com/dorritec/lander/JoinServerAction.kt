/*
 * Starts the game for one server through the activity, passing callbacks that store a failure
 * message in authFailedMsg and the joining flag in isJoining.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState
import com.dorritec.lander.net.GameServer

private class JoinServerAction(
    private val activity: MainActivity,
    private val server: GameServer,
    private val authFailedMsg: MutableState<String>,
    private val isJoining: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        activity.launchGame(server, { msg -> authFailedMsg.value = msg }, { joining -> isJoining.value = joining })
    }
}
