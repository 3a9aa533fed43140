/*
 * Composable wrapper that forwards directly to the activity's LauncherScreen.
 */
package com.dorritec.lander

import androidx.compose.runtime.Composable

private class LauncherContent(
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke() {
        activity.LauncherScreen()
    }
}
