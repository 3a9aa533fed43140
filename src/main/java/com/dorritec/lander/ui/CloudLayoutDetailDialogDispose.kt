/*
 * Effect cleanup that calls CloudPreviewState.dispose, so any pending preview result is ignored
 * afterwards.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.DisposableEffectResult

private class CloudLayoutDetailDialogDispose(
    private val preview: CloudPreviewState,
) : DisposableEffectResult {
    override fun dispose() {
        preview.dispose()
    }
}
