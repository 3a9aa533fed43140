/*
 * Loads the current layout through LayoutStore.load, using the workspace state's context.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutStore

internal class LoadRequest(
    private val state: LayoutWorkspaceState,
) {
    suspend fun execute() = LayoutStore.load(state.context)
}
