/*
 * Picks a short Chinese status word for a server's action button and shows it at 13 sp.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dorritec.lander.net.GameServer

internal class ServerStatusLabel internal constructor(
  private val server: GameServer,
) {
  @Composable
  fun RowScope.invoke() {
    val text =
      when {
        !server.online -> "离线"
        server.ip.isBlank() -> "需白名单"
        else -> "加入"
      }
    Text(
      text,
      fontSize = 13.sp,
    )
  }
}
