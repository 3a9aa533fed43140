/*
 * Turns a 0 to 1 slider value into a 0 to 255 alpha on the button through state.editButton; for
 * example, 0.5 gives 127.5, which rounds to 128.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutButton
import kotlin.math.roundToInt

internal class LayoutButtonAlphaEdit(
    private val state: LayoutWorkspaceState,
    private val button: LayoutButton,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        state.editButton(button.id) {
            it.copy(alpha = (value * 255f).roundToInt())
        }
    }
}
