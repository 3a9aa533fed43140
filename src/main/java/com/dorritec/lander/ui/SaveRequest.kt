/*
 * Saves a draft as the current layout through LayoutStore.saveCurrent, using the workspace state's
 * context.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.game.layout.LayoutDocument
import com.dorritec.lander.game.layout.LayoutStore

internal class SaveRequest(
    private val state: LayoutWorkspaceState,
    private val draft: LayoutDocument,
) {
    suspend fun execute() = LayoutStore.saveCurrent(state.context, draft)
}
