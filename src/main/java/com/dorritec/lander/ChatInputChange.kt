/*
 * Stores each edited text in the shared input state read by the send action and the send icon.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

class ChatInputChange(
    private val inputTextState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        inputTextState.value = text
    }
}
