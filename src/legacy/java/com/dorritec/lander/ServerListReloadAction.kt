/*
 * Fetches the server list again through the activity, updating the shared refreshing, loading,
 * error and server-list states, and runs as a normal load rather than a pull-refresh.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class ServerListReloadAction(
    private val activity: MainActivity,
    private val isRefreshing: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val servers: MutableState<List<GameServer>>,
) : () -> Unit {
    override fun invoke() {
        // This is the same call the retry action makes, and leaving out isPullRefresh gives
        // doFetch its default value.
        activity.doFetch(isRefreshing, isLoading, errorMsg, servers)
    }
}
