/*
 * Holds the Compose-observable state of a server list screen: the server list, the loading and
 * pull flags, error text, a notice, search and filter input, and favorite keys kept in
 * SharedPreferences. Both refresh and startAutoRefresh fetch through LauncherApi and write into
 * the same state, and an auto round is skipped while a manual fetch is running. Favorites are read
 * once at construction and written back on each toggle.
 */
package com.dorritec.lander.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dorritec.lander.net.GameServer
import com.dorritec.lander.net.LauncherApi
import kotlinx.coroutines.delay

class HallState(private val api: LauncherApi, context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("launcher_ui", Context.MODE_PRIVATE)
    var servers by mutableStateOf(emptyList<GameServer>()); private set
    var loading by mutableStateOf(true); private set
    var refreshing by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var noticeTitle by mutableStateOf(""); private set
    var noticeContent by mutableStateOf(""); private set
    var search by mutableStateOf("")
    var filter by mutableIntStateOf(0)
    /**
     * toSet makes a separate copy, because the set that getStringSet returns must not be modified.
     */
    var favorites by mutableStateOf(preferences.getStringSet("favorites", emptySet())!!.toSet()); private set

    fun refresh(pull: Boolean = false) {
        // A pull sets only refreshing, so the pull spinner shows and the full loading view does
        // not.
        if (pull) refreshing = true else loading = true
        error = ""
        // Both callbacks clear both flags, so whichever flag was set ends up false; on failure,
        // servers keeps the old list.
        api.fetchServerList({ servers = it; loading = false; refreshing = false }, { error = it; loading = false; refreshing = false })
    }

    /**
     * Refreshes the list every AUTO_REFRESH_MS for as long as the calling composition is shown;
     * the new list replaces the old one quietly, without the loading or pull spinners, and a
     * failed round keeps the list that is there.
     */
    suspend fun startAutoRefresh() {
        while (true) {
            delay(AUTO_REFRESH_MS)
            // Since loading starts true, no auto round runs until the first refresh finishes; only
            // a successful round clears error.
            if (!loading && !refreshing) api.fetchServerList({ servers = it; error = "" }, {})
        }
    }

    fun loadNotice() {
        api.fetchAnnouncement { title, content -> noticeTitle = title; noticeContent = content }
    }

    fun toggleFavorite(key: String) {
        // The set is replaced rather than mutated, so Compose sees the change.
        favorites = if (key in favorites) favorites - key else favorites + key
        preferences.edit().putStringSet("favorites", favorites.toSet()).apply()
    }

    companion object {
        const val AUTO_REFRESH_MS = 30_000L
    }
}
