/*
 * A callback that selects the given button by its id in the workspace state and always returns
 * true.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutButton

internal class SelectLayoutButtonAction(
    private val state: LayoutWorkspaceState,
    private val button: LayoutButton,
) : () -> Boolean {
    override fun invoke(): Boolean {
        state.select(button.id)
        return true
    }
}
