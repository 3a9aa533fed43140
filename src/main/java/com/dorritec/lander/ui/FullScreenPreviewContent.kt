/*
 * Draws a read-only layout preview inside a BoxWithConstraints, as wide as the space allows while
 * keeping the document's aspect ratio. The show-hidden flag is read from shared mutable state
 * during composition, so changes to it recompose the canvas.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dorritec.lander.game.layout.LayoutPreview

internal class FullScreenPreviewContent(
    private val preview: LayoutPreview,
    private val showHidden: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Fit the canvas into the available space while keeping the (clamped) document aspect ratio
        val previewWidth = minOf(scope.maxWidth, scope.maxHeight * preview.document.aspectRatio.coerceIn(0.25f, 4f))
        LayoutReadOnlyCanvas(
            preview = preview,
            modifier = Modifier.width(previewWidth),
            showHidden = showHidden.value,
        )
    }
}
