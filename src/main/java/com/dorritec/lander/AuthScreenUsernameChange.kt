/*
 * Change handler for the username field: writes the new text to usernameState and blanks the error
 * and success messages, in the same order as the password handler.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

class AuthScreenUsernameChange(
    private val usernameState: MutableState<String>,
    private val errorMsgState: MutableState<String>,
    private val successMsgState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        LoginActivity.setAuthUsername(usernameState, value)
        LoginActivity.setAuthErrorMsg(errorMsgState, "")
        LoginActivity.setAuthSuccessMsg(successMsgState, "")
    }
}
