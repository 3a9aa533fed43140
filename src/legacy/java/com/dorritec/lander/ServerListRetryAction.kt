/*
 * Retries the server-list fetch through the activity and feeds the result into the shared
 * refreshing, loading, error and server-list states.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class ServerListRetryAction(
    private val activity: MainActivity,
    private val isRefreshing: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val servers: MutableState<List<GameServer>>,
) : () -> Unit {
    override fun invoke() {
        // isPullRefresh is left out here, so this call behaves exactly like the reload action.
        activity.doFetch(isRefreshing, isLoading, errorMsg, servers)
    }
}
