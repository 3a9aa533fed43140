/*
 * Draws the icon in the canvas with one colour, scaling every coordinate and size from the canvas
 * width.
 */
package com.dorritec.lander

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** 手柄图标：圆角外框、十字键和两个圆形按键。 */
private class GamepadIcon(
    private val color: Color
) : Function1<DrawScope, Unit> {
    override fun invoke(canvas: DrawScope) {
            // Height is never read, so on a non-square canvas the icon is sized by width alone.
            val s = canvas.size.width
            val sw = with(canvas) { 1.8f.dp.toPx() }
            // The outline spans x 0.08 to 0.92 and y 0.26 to 0.76 of the width.
            canvas.drawRoundRect(
                color,
                topLeft = Offset(s * 0.08f, s * 0.26f),
                size = Size(s * 0.84f, s * 0.5f),
                cornerRadius = CornerRadius(s * 0.22f),
                style = Stroke(width = sw),
            )
            // Both d-pad strokes cross at (0.33, 0.51) of the width.
            canvas.drawLine(color, Offset(s * 0.24f, s * 0.51f), Offset(s * 0.42f, s * 0.51f), sw)
            canvas.drawLine(color, Offset(s * 0.33f, s * 0.42f), Offset(s * 0.33f, s * 0.6f), sw)
            // Filled dots of radius 0.055 of the width, for example 5.5 px on a 100 px canvas.
            canvas.drawCircle(color, s * 0.055f, Offset(s * 0.64f, s * 0.45f))
            canvas.drawCircle(color, s * 0.055f, Offset(s * 0.74f, s * 0.58f))
    }
}
