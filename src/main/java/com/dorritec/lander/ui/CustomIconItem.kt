/*
 * A lazy-list item that shows a full-width outlined button with Chinese text saying none of these
 * fit and a custom choice is wanted.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class CustomIconItem(
    private val onCustom: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The onCustom callback is passed straight through, so each tap calls it with no state of
        // its own.
        OutlinedButton(
            onClick = onCustom,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("这些都不是，我要自定义") }
    }
}
