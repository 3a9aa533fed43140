/*
 * Logout button label that is drawn red when enabled and muted otherwise, at a fixed size and
 * centred.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.accentRed
import com.dorritec.lander.ui.theme.textMuted

// Button label cell for TextButton inside RowScope.
internal class LogoutButtonText(private val enabled: Boolean) : @Composable (RowScope) -> Unit {
    /**
     * The RowScope argument is ignored, and the label depends only on the enabled flag fixed at
     * construction.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = "退出登录",
            color = if (enabled) accentRed else textMuted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}
