/*
 * Adapts LayoutWorkspaceState.undo to a no-argument callback that holds the state.
 */
package com.dorritec.lander.ui

private class LayoutCanvasUndoAction(
    private val state: LayoutWorkspaceState,
) : () -> Unit {
    override fun invoke() = state.undo()
}
