/*
 * Draws the editing guides: a faint grid of 12 columns by 6 rows across the whole canvas, then a
 * small, stronger crosshair at the center, all in accentSteel.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.dorritec.lander.ui.theme.accentSteel

internal object EditingCanvasGuides : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val grid = accentSteel.copy(alpha = 0.08f)
        // Eleven interior lines split the width into twelve equal columns, and neither edge is
        // drawn; for example, a width of 1200 px puts lines at 100, 200 and so on up to 1100 px.
        repeat(11) { index ->
            val x = canvas.size.width * (index + 1) / 12f
            canvas.drawLine(grid, Offset(x, 0f), Offset(x, canvas.size.height), strokeWidth = 1f)
        }
        // Five interior lines split the height into six rows, which leaves the top and bottom
        // edges bare.
        repeat(5) { index ->
            val y = canvas.size.height * (index + 1) / 6f
            canvas.drawLine(grid, Offset(0f, y), Offset(canvas.size.width, y), strokeWidth = 1f)
        }
        val center = Offset(canvas.size.width / 2f, canvas.size.height / 2f)
        // Each crosshair arm reaches 7 dp on either side of center, so it is 14 dp long, with a 1
        // dp stroke.
        canvas.drawLine(
            color = accentSteel.copy(alpha = 0.30f),
            start = center - Offset(with(canvas) { 7.dp.toPx() }, 0f),
            end = center + Offset(with(canvas) { 7.dp.toPx() }, 0f),
            strokeWidth = with(canvas) { 1.dp.toPx() },
        )
        canvas.drawLine(
            color = accentSteel.copy(alpha = 0.30f),
            start = center - Offset(0f, with(canvas) { 7.dp.toPx() }),
            end = center + Offset(0f, with(canvas) { 7.dp.toPx() }),
            strokeWidth = with(canvas) { 1.dp.toPx() },
        )
    }
}
