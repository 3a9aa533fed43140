/*
 * A callback that writes each new value into the show-hidden state it was built with.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class FullScreenShowHiddenToggle(
    private val showHidden: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        showHidden.value = value
    }
}
