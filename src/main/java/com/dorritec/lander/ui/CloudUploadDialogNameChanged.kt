/*
 * Keeps the new name only if it is at most 64 chars; a longer edit leaves name unchanged.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class CloudUploadDialogNameChanged(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override operator fun invoke(text: String) {
        if (text.length <= 64) name.value = text
    }
}
