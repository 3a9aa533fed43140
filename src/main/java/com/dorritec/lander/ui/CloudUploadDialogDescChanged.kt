/*
 * Keeps the new description only if it is at most 512 chars; a longer edit leaves desc unchanged.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class CloudUploadDialogDescChanged(
    private val desc: MutableState<String>,
) : (String) -> Unit {
    override operator fun invoke(text: String) {
        if (text.length <= 512) desc.value = text
    }
}
