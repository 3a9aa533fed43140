/*
 * Shows the delete label in red when editable is true and in the muted colour otherwise; it only
 * picks the colour and handles no taps.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorritec.lander.ui.theme.accentRed
import com.dorritec.lander.ui.theme.textMuted

@Composable
fun RowScope.LayoutButtonDeleteText(editable: Boolean) {
    Text("删除", color = if (editable) accentRed else textMuted)
}
