/*
 * Works as the cleanup result of a Compose DisposableEffect, putting back an activity's earlier
 * requested orientation when disposed.
 */
package com.dorritec.lander.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

private class OrientationRestoreEffect(
    private val activity: Activity?,
    private val previousOrientation: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing if either the activity or the saved orientation is null.
        val currentActivity = activity ?: return
        previousOrientation?.let { currentActivity.requestedOrientation = it }
    }
}
