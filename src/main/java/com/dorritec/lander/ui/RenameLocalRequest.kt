/*
 * Renames a stored local layout: execute passes the workspace state's context, the id and the new
 * name to LayoutStore.renameLocal.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutStore

internal class RenameLocalRequest(
    private val state: LayoutWorkspaceState,
    private val id: String,
    private val name: String,
) {
    suspend fun execute() = LayoutStore.renameLocal(state.context, id, name)
}
