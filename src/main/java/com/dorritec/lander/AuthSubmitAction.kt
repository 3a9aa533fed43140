/*
 * Wraps submit as a no-argument click handler that captures the focus manager, the activity and
 * every form state holder.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class AuthSubmitAction(
    private val focusManager: FocusManager,
    private val activity: LoginActivity,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val errorMsg: MutableState<String>,
    private val isRegisterMode: MutableState<Boolean>,
    private val confirmPassword: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val successMsg: MutableState<String>,
) : () -> Unit {
    /**
     * submit receives the MutableState holders themselves rather than their values, so it sees the
     * field contents as they are at click time.
     */
    override fun invoke() {
        submit(
            focusManager, activity, username, password,
            errorMsg, isRegisterMode, confirmPassword, isLoading, successMsg
        )
    }
}
