/*
 * Plain callback that opens the announcement dialog by setting showDialogState to true.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class ShowAnnouncementAction(
    private val showDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDialogState.value = true
    }
}
