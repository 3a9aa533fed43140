/*
 * Saves a draft under a name through LayoutStore.saveLocal, using the workspace state's context,
 * and execute returns whatever that call returns.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutDocument
import com.dorritec.lander.game.layout.LayoutStore

internal class SaveLocalRequest(
    private val state: LayoutWorkspaceState,
    private val name: String,
    private val draft: LayoutDocument,
) {
    suspend fun execute() = LayoutStore.saveLocal(state.context, name, draft)
}
