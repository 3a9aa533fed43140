/*
 * Draws a row of text tabs inside a RowScope, each one a column holding a one-line label above a
 * short underline bar. The tab whose index equals selected gets primary-coloured bold text and an
 * amber bar, while the others get secondary colour and a transparent bar. When enabled is true,
 * tapping a tab passes its index to onSelect. The class keeps no state, so the caller must pass
 * the new index back in as selected to move the highlight.
 */
package com.dorritec.lander.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary

/**
 * If selected is outside 0 until titles.size, no tab is highlighted and nothing fails.
 */
internal class TextTabsContent(
    private val titles: List<String>,
    private val selected: Int,
    private val scrollable: Boolean,
    private val enabled: Boolean,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun RowScope.invoke() {
        titles.forEachIndexed { index, title ->
            val isSelected = index == selected
            // Without scrolling, weight(1f) splits the row evenly, so three tabs in a 300dp row
            // each get 100dp. With scrolling, each tab is only as wide as its text plus 14dp on
            // each side.
            Column(
                modifier = Modifier
                    .then(if (scrollable) Modifier else Modifier.weight(1f))
                    .clickable(enabled = enabled) { onSelect(index) }
                    .padding(horizontal = if (scrollable) 14.dp else 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // maxLines = 1 keeps a long title from wrapping, so the bar sits at the same
                // height under every tab.
                Text(
                    text = title,
                    modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                    color = if (isSelected) textPrimary else textSecondary,
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1
                )
                // Underline indicator, only coloured for the selected tab
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (isSelected) accentAmber else Color.Transparent)
                )
            }
        }
    }
}
