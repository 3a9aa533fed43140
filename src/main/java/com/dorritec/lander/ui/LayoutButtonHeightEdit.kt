package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutButton

internal class LayoutButtonHeightEdit(
    private val state: LayoutWorkspaceState,
    private val button: LayoutButton,
) : (Float) -> Unit {
    /**
     * value is the new height as a fraction of the canvas, 0 to 1.
     */
    override fun invoke(value: Float) {
        state.editButton(button.id) {
            // Shift the top edge so the resized button stays inside the canvas.
            val top = it.y1.coerceIn(0f, 1f - value)
            it.copy(y1 = top, y2 = top + value)
        }
    }
}
