package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutButton

internal class LayoutButtonWidthEdit(
    private val state: LayoutWorkspaceState,
    private val button: LayoutButton,
) : (Float) -> Unit {
    /**
     * value is the new width as a fraction of the canvas, 0 to 1.
     */
    override fun invoke(value: Float) {
        state.editButton(button.id) {
            // Shift the left edge so the resized button stays inside the canvas.
            val left = it.x1.coerceIn(0f, 1f - value)
            it.copy(x1 = left, x2 = left + value)
        }
    }
}
