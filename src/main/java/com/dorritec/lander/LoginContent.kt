/*
 * Wraps the activity's AuthScreen composable as a no-argument composable lambda object.
 */
package com.dorritec.lander

import androidx.compose.runtime.Composable

internal class LoginContent(
    private val activity: LoginActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        activity.AuthScreen()
    }
}
