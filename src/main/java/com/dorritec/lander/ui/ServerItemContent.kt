/*
 * Renders one lazy-list row from the server at the given index, marking it as a favourite when its
 * favorite key is in the hall state's favorites, and hands a ServerCard that flag, the enabled
 * flag and two click handlers.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorritec.lander.net.GameServer

internal class ServerItemContent internal constructor(
  private val items: List<GameServer>,
  private val state: HallState,
  private val enabled: Boolean,
  private val onJoin: (GameServer) -> Unit,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    val server = items[index]
    val isFav = state.favorites.contains(favoriteKey(server))
    // Both handlers are remembered under their inputs, so recomposition reuses them until the
    // state, callback or server changes.
    val onFav = remember(state, server) { ToggleFavoriteAction(state, server) }
    val onJoinClick = remember(onJoin, server) { JoinAction(onJoin, server) }
    ServerCard(server, isFav, enabled, onFav, onJoinClick)
  }
}
