/*
 * Function object that only ever sets the shared showAiChat state to true.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

    internal class ShowAiChatSetter(private val showAiChat: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            showAiChat.value = true
        }
    }
