/*
 * Binds one server to a join callback so it can serve as a no-argument click handler.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.net.GameServer

internal class JoinAction internal constructor(
  private val onJoin: (GameServer) -> Unit,
  private val server: GameServer,
) : () -> Unit {
  override fun invoke() {
    onJoin(server)
  }
}
