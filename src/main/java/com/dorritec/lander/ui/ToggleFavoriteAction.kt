/*
 * Binds a hall state and a server so invoking it toggles that server's favorite key in the state.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.net.GameServer

internal class ToggleFavoriteAction internal constructor(
  private val state: HallState,
  private val server: GameServer,
) : () -> Unit {
  override fun invoke() {
    state.toggleFavorite(favoriteKey(server))
  }
}
