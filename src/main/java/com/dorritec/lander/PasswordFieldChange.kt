package com.dorritec.lander

import androidx.compose.runtime.MutableState

// Updates the password and clears any shown error or success message.
internal class PasswordFieldChange(
    private val password: MutableState<String>,
    private val errorMsg: MutableState<String>,
    private val successMsg: MutableState<String>
) : (String) -> Unit {
    /**
     * Clearing both messages on every keystroke keeps a stale error or success from outliving the
     * edit.
     */
    override fun invoke(value: String) {
        // The value is stored exactly as typed, untrimmed, so leading and trailing spaces are
        // kept.
        this.password.value = value
        this.errorMsg.value = ""
        this.successMsg.value = ""
    }
}
