/*
 * Forwards a dismiss request to onDismiss only while the sending flag is false; otherwise the
 * request is dropped.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

class ChatDialogDismissRequest(
    private val onDismiss: () -> Unit,
    private val isSendingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!isSendingState.value) onDismiss()
    }
}
