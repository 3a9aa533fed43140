/*
 * Draws a 20 dp star whose tint and spoken description follow the favourite flag.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorritec.lander.net.GameServer
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.textMuted

internal class StarIcon internal constructor(
  private val favorite: Boolean,
  private val server: GameServer,
) {
  @Composable
  fun invoke() {
    // A favourite reads as "取消收藏" ("unfavourite") plus the server name, otherwise as "收藏"
    // ("favourite") plus the name, so screen readers announce what a tap will do.
    val desc = if (favorite) "取消收藏${server.name}" else "收藏${server.name}"
    Icon(
      Icons.Filled.Star,
      contentDescription = desc,
      modifier = Modifier.size(20.dp),
      tint = if (favorite) accentAmber else textMuted.copy(alpha = 0.5f),
    )
  }
}
