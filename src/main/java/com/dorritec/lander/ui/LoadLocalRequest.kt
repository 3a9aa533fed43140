/*
 * Loads one stored local layout by id through LayoutStore.loadLocal, using the workspace state's
 * context.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutStore

internal class LoadLocalRequest(
    private val state: LayoutWorkspaceState,
    private val id: String,
) {
    suspend fun execute() = LayoutStore.loadLocal(state.context, id)
}
