package com.dorritec.lander.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorritec.lander.net.GameServer

internal class ServerItemContent internal constructor(
  private val items: List<Any?>,
  private val state: HallState,
  private val enabled: Boolean,
  private val onJoin: (GameServer) -> Unit,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if the list holds anything other than a GameServer.
    val server = items[index] as GameServer
    val isFav = state.favorites.contains(favoriteKey(server))
    // Keyed on state and server, so the action object is kept across recompositions until either
    // changes.
    val onFav = remember(state, server) { ToggleFavoriteAction(state, server) }
    // Recreated only when the callback or server changes.
    val onJoinClick = remember(onJoin, server) { JoinAction(onJoin, server) }
    ServerCard(server, isFav, enabled, onFav, onJoinClick)
  }
}
