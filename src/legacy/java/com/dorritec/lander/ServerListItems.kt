/*
 * Builds the lazy-list body for the server list, with one ServerCard for each entry in the servers
 * state and each tap routed to launchGame. launchGame reports back through three callbacks, and
 * these write into the shared dialog and progress states that the surrounding screen reads.
 */
package com.dorritec.lander

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class ServerListItems(
    private val servers: MutableState<List<GameServer>>,
    private val activity: MainActivity,
    private val pendingServer: MutableState<GameServer?>,
    private val showCrashHintDialog: MutableState<Boolean>,
    private val authFailedMsg: MutableState<String?>,
    private val showAuthFailedDialog: MutableState<Boolean>,
    private val isJoining: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The list is read once, so the count and every later list[index] lookup use the same
        // snapshot even if servers is replaced while the rows are built.
        val list = servers.value
        scope.items(
            count = list.size,
        ) { index ->
            val server = list[index]
            // Each card captures its own server, so the callbacks act on the row that was tapped
            // rather than a later index lookup.
            activity.ServerCard(
                server = server,
                onClick = {
                    activity.launchGame(
                        server = server,
                        onFirstTimeNoCrash = {
                            pendingServer.value = server
                            showCrashHintDialog.value = true
                        },
                        onAuthFailed = { errorMsg ->
                            authFailedMsg.value = errorMsg
                            showAuthFailedDialog.value = true
                        },
                        setIsJoining = { joining ->
                            isJoining.value = joining
                        },
                    )
                },
            )
        }
    }
}
