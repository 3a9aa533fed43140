/*
 * Keyboard-action handler that clears focus through the given FocusManager, ending text editing
 * when the action fires.
 */
package com.dorritec.lander

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

internal class ClearFocusAction(
    private val focusManager: FocusManager
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        this.focusManager.clearFocus()
    }
}
