/*
 * Callback that sets the given menu flag to false when invoked.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class CloseMenu(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuState.value = false
    }
}
