/*
 * Restores the activity's requested orientation to the given previous value when the Compose
 * effect is disposed; it does nothing if either value is null.
 */
package com.dorritec.lander.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class ActivityOrientationRestorer(
    private val activity: Activity?,
    private val previous: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        if (activity != null && previous != null) activity.requestedOrientation = previous
    }
}
