/*
 * Shows a downloaded cloud layout read-only. CloudLayoutPreviewPanel reads CloudPreviewState: a
 * loaded preview gets a canvas, an error gets a retry that calls load(), and anything else gets a
 * spinner. A loaded preview can also open a full-screen dialog with a switch for hidden buttons.
 * LayoutReadOnlyCanvas draws the layout document's buttons over a grid, scaling their corner
 * coordinates by the canvas size.
 */
package com.dorritec.lander.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorritec.lander.game.layout.LayoutPreview
import com.dorritec.lander.ui.theme.accentRed
import com.dorritec.lander.ui.theme.accentSteel
import com.dorritec.lander.ui.theme.darkBg
import com.dorritec.lander.ui.theme.textMuted
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary

/**
 * The detail dialog's preview: a small read-only canvas of the cloud layout while [preview] has
 * loaded it, a spinner or the error with a retry before, and a full-screen view with a switch that
 * also shows the hidden buttons.
 */
@Composable
fun CloudLayoutPreviewPanel(preview: CloudPreviewState, title: String) {
    // Keyed on the state object, so a different preview starts with full screen closed.
    val fullScreen = remember(preview) { mutableStateOf(false) }
    val loaded = preview.preview
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Until loading ends, the box keeps 16:9. A layout's ratio is clamped to 0.25–4, so a
        // ratio of 10 gives a 4:1 box.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio((loaded?.document?.aspectRatio ?: (16f / 9f)).coerceIn(0.25f, 4f))
                .clip(RoundedCornerShape(8.dp))
                .background(darkBg),
            contentAlignment = Alignment.Center,
        ) {
            // A loaded preview is checked first, so the canvas shows even if an error is also set.
            when {
                loaded != null -> LayoutReadOnlyCanvas(loaded, Modifier.fillMaxSize(), showHidden = false)
                preview.error.isNotEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(preview.error, color = accentRed, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
                    TextButton(onClick = { preview.load() }) { Text("重试预览") }
                }
                else -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        }
        if (loaded != null) {
            TextButton(onClick = { fullScreen.value = true }) { Text("全屏预览", color = textSecondary) }
        }
    }
    // The dialog sits outside the column and opens only while a preview is loaded and the flag is
    // set.
    if (loaded != null && fullScreen.value) {
        // Remembered inside the if, so the switch state is dropped when the dialog closes and each
        // opening starts with hidden buttons off.
        val showHidden = remember(preview) { mutableStateOf(false) }
        Dialog(
            onDismissRequest = { fullScreen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(Modifier.fillMaxSize().background(darkBg).padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(title, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("显示隐藏按钮", color = textSecondary, fontSize = 12.sp)
                    Switch(checked = showHidden.value, onCheckedChange = FullScreenShowHiddenToggle(showHidden))
                    TextButton(onClick = { fullScreen.value = false }) { Text("关闭") }
                }
                // FullScreenPreviewContent runs in the BoxWithConstraints scope, which carries the
                // width and height left below the header row.
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxWidth().semantics(properties = CloudLayoutPreviewContentDescription),
                    contentAlignment = Alignment.Center,
                ) { FullScreenPreviewContent(loaded, showHidden)(this) }
            }
        }
    }
}

/**
 * Draws a layout without editing: the guide grid, then each button's icon (at the button's own
 * opacity) and a frame. Buttons flagged hidden (flag 1) are drawn only when [showHidden] is set,
 * with a muted frame.
 */
@Composable
fun LayoutReadOnlyCanvas(preview: LayoutPreview, modifier: Modifier = Modifier, showHidden: Boolean = false) {
    // Icons are decoded once per preview; a file that does not decode leaves just the frame.
    val images = remember(preview) {
        // Pairs each texture with the decoded bitmap of its override file. decodeFile returns null
        // for a file it cannot decode, and mapNotNull drops that texture.
        preview.textureOverrides.mapNotNull { (texture, file) ->
            BitmapFactory.decodeFile(file.path)?.let { texture to it.asImageBitmap() }
        }.toMap()
    }
    // The canvas keeps the same clamped aspect ratio as the panel's box.
    Canvas(modifier.aspectRatio(preview.document.aspectRatio.coerceIn(0.25f, 4f)).background(darkBg)) {
        // The grid is drawn first, so buttons and frames draw over it.
        ReadOnlyCanvasGrid(this)
        preview.document.buttons.forEach { button ->
            val hidden = button.flags and 1 != 0
            // Only bit 0 of flags marks a button hidden. Infix and binds tighter than !=, so flags
            // 3 counts as hidden and 2 does not.
            if (hidden && !showHidden) return@forEach
            // Corners are taken as fractions of the canvas and may come in either order: x1 0.8
            // and x2 0.6 on a 1000 px canvas give left 600 and width 200.
            val left = minOf(button.x1, button.x2) * size.width
            val top = minOf(button.y1, button.y2) * size.height
            val width = kotlin.math.abs(button.x2 - button.x1) * size.width
            val height = kotlin.math.abs(button.y2 - button.y1) * size.height
            // A button whose texture has no decoded image draws no icon, only the frame below.
            // Alpha 128 gives about 0.5, and the destination keeps at least 1 px per side.
            images[button.texture]?.let { image ->
                drawImage(
                    image,
                    dstOffset = IntOffset(left.toInt(), top.toInt()),
                    dstSize = IntSize(width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1)),
                    alpha = (button.alpha / 255f).coerceIn(0f, 1f),
                )
            }
            // Every drawn button gets a 1 dp outline at 0.6 alpha, muted when hidden.
            drawRect(
                color = if (hidden) textMuted else accentSteel,
                topLeft = Offset(left, top),
                size = Size(width, height),
                alpha = 0.6f,
                style = Stroke(1.dp.toPx()),
            )
        }
    }
}
