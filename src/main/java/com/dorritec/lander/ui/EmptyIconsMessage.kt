/*
 * Muted 12sp hint for an empty icon list, worded one way with no search term and another when a
 * term matched nothing.
 */
package com.dorritec.lander.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.textMuted

@Composable
internal fun EmptyIconsMessage(term: String) {
    Text(
        if (term.isEmpty()) "暂时没有可用图标" else "没有找到匹配的图标",
        color = textMuted,
        fontSize = 12.sp,
    )
}
