/*
 * Text-change handler that stores the typed text cut to its first 16 characters.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class NumberEntryInputHandler(private val inputState: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        inputState.value = text.take(16)
    }
}
