package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutButton

/**
 * Holds a command string already validated; applies it to any button.
 */
internal class EditCommandTransform(
    private val validated: String,
) : (LayoutButton) -> LayoutButton {
    /**
     * Replaces only command; every other button field is kept by copy.
     */
    override fun invoke(button: LayoutButton): LayoutButton = button.copy(command = validated)
}
