/*
 * Wraps the activity so that invoking this composable renders its AuthScreen.
 */
package com.dorritec.lander

import androidx.compose.runtime.Composable

class OnCreateContent(private val activity: LoginActivity) {
    @Composable
    operator fun invoke() {
        activity.AuthScreen()
    }
}
