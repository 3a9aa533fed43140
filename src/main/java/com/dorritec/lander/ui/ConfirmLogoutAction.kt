/*
 * Confirm callback that resets the shared confirmLogout flag to false before invoking the supplied
 * onLogout handler.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class ConfirmLogoutAction(
    private val onLogout: () -> Unit,
    private val confirmLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
        onLogout()
    }
}
