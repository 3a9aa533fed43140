/*
 * Runs a suspending workspace action, stores any failure's message in error and clears busy in
 * every case, but never sets busy itself.
 */
package com.dorritec.lander.ui

import java.util.concurrent.CancellationException

private suspend fun LayoutWorkspaceState.operate(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it keeps propagating rather than being shown as an error.
        throw error
    } catch (error: Exception) {
        // A failure with a null message falls back to a fixed text.
        this.error = error.message ?: "操作未完成，请重试。"
    } finally {
        busy = false
    }
}
