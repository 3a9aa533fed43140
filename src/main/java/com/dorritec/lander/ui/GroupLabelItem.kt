/*
 * Draws a group name as a muted 11sp label, one size below the 12sp headers.
 */
package com.dorritec.lander.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.textMuted

@Composable
internal fun GroupLabelItem(group: String) {
    Text(group, color = textMuted, fontSize = 11.sp)
}
