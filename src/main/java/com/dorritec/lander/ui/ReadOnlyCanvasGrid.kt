/*
 * Draws a faint steel grid over the whole draw area, splitting it into 12 columns and 6 rows.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.dorritec.lander.ui.theme.accentSteel

internal object ReadOnlyCanvasGrid : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Starting at 1 and stopping before 12 skips both edges, so 11 lines are drawn; e.g. a
        // 600px width puts them at 50, 100, up to 550px.
        for (column in 1 until 12) {
            scope.drawLine(
                color = accentSteel.copy(alpha = 0.07f),
                start = Offset(scope.size.width * column / 12f, 0f),
                end = Offset(scope.size.width * column / 12f, scope.size.height),
            )
        }
        // Likewise 5 inner row lines, each spanning the full width.
        for (row in 1 until 6) {
            scope.drawLine(
                color = accentSteel.copy(alpha = 0.07f),
                start = Offset(0f, scope.size.height * row / 6f),
                end = Offset(scope.size.width, scope.size.height * row / 6f),
            )
        }
    }
}
