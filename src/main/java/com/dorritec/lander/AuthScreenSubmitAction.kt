/*
 * Keyboard-action handler that forwards a submit to LoginActivity.authSubmit, passing the focus
 * manager, the activity and all seven shared MutableState holders through unchanged.
 */
package com.dorritec.lander

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

class AuthScreenSubmitAction(
    private val focusManager: FocusManager,
    private val activity: LoginActivity,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val errorMsgState: MutableState<String>,
    private val isRegisterModeState: MutableState<Boolean>,
    private val confirmPasswordState: MutableState<String>,
    private val isLoadingState: MutableState<Boolean>,
    private val successMsgState: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    /**
     * Because each state holder is passed by reference, any value authSubmit writes, such as the
     * loading flag or a message, lands in the same holders the form and message composables read.
     */
    override fun invoke(scope: KeyboardActionScope) {
        LoginActivity.authSubmit(
            focusManager = focusManager,
            activity = activity,
            usernameState = usernameState,
            passwordState = passwordState,
            errorMsgState = errorMsgState,
            isRegisterModeState = isRegisterModeState,
            confirmPasswordState = confirmPasswordState,
            isLoadingState = isLoadingState,
            successMsgState = successMsgState,
        )
    }
}
