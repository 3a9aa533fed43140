/*
 * Shows the custom icons header in amber 12sp text, with the number of custom pairs in
 * parentheses.
 */
package com.dorritec.lander.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.accentAmber
import kotlin.Pair

@Composable
internal fun CustomHeaderItem(custom: List<Pair<String, String>>) {
    Text("我的图标（${custom.size}）", color = accentAmber, fontSize = 12.sp)
}
