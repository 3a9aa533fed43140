/*
 * Shows a 28dp preview of the button's texture, passing "无" as the third argument, followed by a
 * 20dp muted right arrow. It emits two sibling elements with no container of its own, so the
 * caller's layout places them. The arrow has a null content description, so accessibility services
 * skip it.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorritec.lander.game.layout.LayoutButton
import com.dorritec.lander.ui.theme.textMuted

@Composable
fun LayoutButtonPreviewRow(button: LayoutButton) {
    LayoutIconPreview(
        texture = button.texture,
        modifier = Modifier.size(28.dp),
        "无",
    )
    Icon(
        imageVector = Icons.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = textMuted,
    )
}
