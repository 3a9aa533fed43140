package com.dorritec.lander

import androidx.compose.runtime.MutableState

// Updates the username and clears any shown error or success message.
internal class UsernameFieldChange(
    private val username: MutableState<String>,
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
        this.username.value = value
        this.errorMsg.value = ""
        this.successMsg.value = ""
    }
}
