/*
 * Starts a server-list fetch on the activity when a pull-to-refresh fires, handing over the shared
 * refreshing, loading, error and server-list states for doFetch to update.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class PullRefreshServersAction(
    private val activity: MainActivity,
    private val isRefreshing: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val servers: MutableState<List<GameServer>>,
) : () -> Unit {
    override fun invoke() {
        // Passing isPullRefresh = true is the only difference from the reload and retry actions,
        // which leave out the argument and so take doFetch's default.
        activity.doFetch(isRefreshing, isLoading, errorMsg, servers, isPullRefresh = true)
    }
}
