/*
 * Deletes a stored local layout: execute hands the workspace state's context and the id to
 * LayoutStore.deleteLocal.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutStore

internal class DeleteLocalRequest(
    private val state: LayoutWorkspaceState,
    private val id: String,
) {
    suspend fun execute() = LayoutStore.deleteLocal(state.context, id)
}
