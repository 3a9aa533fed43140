/*
 * Click handler that flips the shared password-visibility state each time it is invoked.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class ShowPasswordToggle(
    private val showPassword: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPassword.value = !showPassword.value
    }
}
