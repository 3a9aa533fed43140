/*
 * Exposes the workspace's discard as a no-argument click callback.
 */
package com.dorritec.lander.ui

internal class DiscardSettingsAction(
    private val state: SettingsWorkspaceState,
) : () -> Unit {
    override fun invoke() {
        state.discard()
    }
}
