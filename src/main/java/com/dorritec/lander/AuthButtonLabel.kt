/*
 * Renders the submit button's content as a row-content composable: a small spinner while loading,
 * followed by a label chosen from the loading and register-mode states. Because both MutableState
 * values are read during composition, the label recomposes whenever either one changes.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.textPrimary

internal class AuthButtonLabel(
    private val isLoading: MutableState<Boolean>,
    private val isRegisterMode: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The 16dp spinner and its 10dp gap appear only while loading, which pushes the text to
        // the right.
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = textPrimary,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = when {
                // Branch order matters: with loading=true and register=true the first branch wins,
                // and with loading=true and register=false the second one does.
                isLoading.value && isRegisterMode.value -> "正在注册…"
                isLoading.value -> "正在登录…"
                isRegisterMode.value -> "注册"
                else -> "登录"
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
