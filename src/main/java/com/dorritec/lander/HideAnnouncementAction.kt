/*
 * Plain callback that hides the announcement dialog by clearing showDialogState.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class HideAnnouncementAction(
    private val showDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDialogState.value = false
    }
}
