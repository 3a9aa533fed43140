/*
 * Callback that resets the shared confirmLogout state to false without calling any logout handler.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class DismissLogoutAction(private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
    }
}
