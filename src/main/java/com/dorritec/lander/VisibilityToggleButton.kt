/*
 * Composes the show/hide password text button from ShowPasswordToggle and ShowPasswordLabel, and
 * disables it while loading.
 */
package com.dorritec.lander

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VisibilityToggleButton(
    private val showPassword: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = remember { ShowPasswordToggle(showPassword) },
            enabled = !isLoading.value,
        ) { ShowPasswordLabel(showPassword)(this) }
    }
}
