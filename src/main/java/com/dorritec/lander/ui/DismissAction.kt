/*
 * Function object that forwards every invocation to AppUpdates.dismiss.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.update.AppUpdates

internal class DismissAction(
    private val updates: AppUpdates,
) : () -> Unit {
    override fun invoke() {
        updates.dismiss()
    }
}
