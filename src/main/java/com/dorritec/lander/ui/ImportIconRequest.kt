/*
 * Imports an icon from a Uri through LayoutStore.importIcon, using the workspace state's context,
 * and execute returns that call's result.
 */
package com.dorritec.lander.ui

import android.net.Uri
import com.dorritec.lander.game.layout.LayoutStore

internal class ImportIconRequest(
    private val state: LayoutWorkspaceState,
    private val uri: Uri,
) {
    suspend fun execute() = LayoutStore.importIcon(state.context, uri)
}
