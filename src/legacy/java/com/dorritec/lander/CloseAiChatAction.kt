/*
 * A function object whose invoke passes its held showAiChat state and false to
 * launcherScreenLambda9.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

private class CloseAiChatAction(
    private val showAiChat: MutableState<Boolean>
  ) : () -> Unit {
    override fun invoke() {
        launcherScreenLambda9(showAiChat, false)
    }
}
