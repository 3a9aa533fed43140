/*
 * Callback that sets the given menu flag to true when invoked.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class OpenMenu(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuState.value = true
    }
}
