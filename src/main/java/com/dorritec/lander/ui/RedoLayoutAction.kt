/*
 * A no-argument callback that forwards each call to redo on the given workspace state.
 */
package com.dorritec.lander.ui

internal class RedoLayoutAction(private val state: LayoutWorkspaceState) : () -> Unit {
    override fun invoke() = state.redo()
}
