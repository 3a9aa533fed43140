/*
 * Content for BoxWithConstraints that gives LayoutEditingCanvas the largest size with the
 * document's aspect ratio that fits the constraints.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FullScreenCanvasSizer(
    private val state: LayoutWorkspaceState,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        with(scope) {
            val document = state.document
            // The ratio is clamped to the range 0.25 to 4, and it falls back to 16:9 when there is
            // no document.
            val aspectRatio = document?.aspectRatio?.coerceIn(0.25f, 4f) ?: (16f / 9f)
            // For example, a 400 by 300 dp box at 16:9 gives a width of min(400, 533) = 400 and a
            // height of 225.
            val canvasWidth = minOf(maxWidth, maxHeight * aspectRatio)

            LayoutEditingCanvas(
                state = state,
                modifier = Modifier.width(canvasWidth).height(canvasWidth / aspectRatio),
            )
        }
    }
}
