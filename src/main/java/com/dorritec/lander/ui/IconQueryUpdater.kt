/*
 * A text-change callback that stores each new string in the shared query MutableState.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

internal class IconQueryUpdater(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
