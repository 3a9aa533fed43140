/*
 * A function object whose invoke passes its held pendingAction state and null to
 * launcherScreenLambda21.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

private class ClearPendingAction(
    private val pendingAction: MutableState<(() -> Unit)?>
  ) : () -> Unit {
    override fun invoke() {
        launcherScreenLambda21(pendingAction, null)
    }
}
