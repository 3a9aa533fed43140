/*
 * Composable row content that labels a link for switching between login and register, in green,
 * with wording chosen from a shared register-mode flag.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.AccentGreen

internal class SwitchModeLinkLabel(
    private val isRegisterMode: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // When isRegisterMode is true the text offers a return to login; otherwise it invites
        // registering. Flipping the flag recomposes the label.
        val label = if (isRegisterMode.value) {
            "已有账号？返回登录"
        } else {
            "没有账号？注册新账号"
        }
        Text(
            text = label,
            color = AccentGreen,
            fontSize = 14.sp
        )
    }
}
