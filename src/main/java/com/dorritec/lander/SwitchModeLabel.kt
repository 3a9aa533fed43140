/*
 * Renders the mode-switch link text in the amber accent colour. It reads isRegisterMode during
 * composition, so the link recomposes when SwitchModeAction flips the mode.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.accentAmber

internal class SwitchModeLabel(
    private val isRegisterMode: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // In register mode the link offers a return to login; otherwise it offers registration.
        Text(
            text = if (isRegisterMode.value) "返回登录" else "立即注册",
            color = accentAmber,
            fontSize = 14.sp
        )
    }
}
