/*
 * Column content that shows a fixed message through EmptyState. The text is set when the object is
 * built, so each message needs its own instance.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dorritec.lander.ui.components.EmptyState

internal class EmptyContent(private val empty: String) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        EmptyState(text = empty)
    }
}
