/*
 * Toggles between login and register mode on each invocation.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class SwitchModeAction(
    private val isRegisterMode: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val successMsg: MutableState<String>,
    private val confirmPassword: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        isRegisterMode.value = !isRegisterMode.value
        // Clearing both messages and the confirmation field keeps text from the previous mode out
        // of the new one.
        errorMsg.value = ""
        successMsg.value = ""
        confirmPassword.value = ""
    }
}
