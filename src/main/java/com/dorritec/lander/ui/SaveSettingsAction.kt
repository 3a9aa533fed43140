/*
 * Exposes the workspace's save as a no-argument click callback.
 */
package com.dorritec.lander.ui

internal class SaveSettingsAction(
    private val state: SettingsWorkspaceState,
) : () -> Unit {
    override fun invoke() {
        state.save()
    }
}
