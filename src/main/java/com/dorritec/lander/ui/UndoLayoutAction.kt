/*
 * A no-argument callback that forwards each call to undo on the given workspace state.
 */
package com.dorritec.lander.ui

internal class UndoLayoutAction(private val state: LayoutWorkspaceState) : () -> Unit {
    override fun invoke() = state.undo()
}
