package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutButton

/**
 * Holds a command string already validated; applies it to any button.
 */
private class EditCommandTransform(
    private val validated: String,
) : (LayoutButton) -> LayoutButton {
    /**
     * Replaces only commandSpec; every other button field is kept by copy.
     */
    override fun invoke(button: LayoutButton): LayoutButton = button.copy(commandSpec = validated)
}
