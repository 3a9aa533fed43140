package com.dorritec.lander

import androidx.compose.runtime.MutableState

/**
 * Text field change handler.
 */
class MainActivityAiChatDialogClosure4x1x2x1x1(
    private val inputTextState: MutableState<String>
) : (String) -> Unit {
    /**
     * Keeps the field in sync; trimming happens only when sending.
     */
    override fun invoke(text: String) {
        inputTextState.value = text
    }
}
