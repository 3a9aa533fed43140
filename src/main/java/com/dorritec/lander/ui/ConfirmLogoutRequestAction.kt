/*
 * Callback that sets the shared confirmLogout state to true, so Compose readers of that state
 * recompose.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class ConfirmLogoutRequestAction(private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = true
    }
}
