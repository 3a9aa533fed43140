/*
 * Change handler for the password field: stores the new text in passwordState, then empties the
 * error and success messages so neither lingers after an edit.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

class AuthScreenPasswordChange(
    private val passwordState: MutableState<String>,
    private val errorMsgState: MutableState<String>,
    private val successMsgState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        LoginActivity.setAuthPassword(passwordState, value)
        LoginActivity.setAuthErrorMsg(errorMsgState, "")
        LoginActivity.setAuthSuccessMsg(successMsgState, "")
    }
}
