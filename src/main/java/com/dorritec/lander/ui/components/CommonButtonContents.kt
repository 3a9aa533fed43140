package com.dorritec.lander.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * lambda1 and lambda2 draw nothing in the row; retryLabel shows one fixed text label.
 */
object CommonButtonContents {
    /**
     * Empty content for slots that need a lambda but should draw nothing.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = {}

    internal val lambda2: @Composable RowScope.() -> Unit = {}

    /**
     * The label text is fixed and never changes with state.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
}
