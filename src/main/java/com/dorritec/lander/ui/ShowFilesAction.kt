/*
 * Callback that writes true into the shared showFiles state, so its readers recompose.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class ShowFilesAction(private val showFiles: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showFiles.value = true
    }
}
