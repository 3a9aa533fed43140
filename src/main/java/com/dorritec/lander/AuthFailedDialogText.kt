/*
 * Shows the given text in the secondary colour, or a fixed re-login message when the text is
 * empty.
 */
package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorritec.lander.ui.theme.textSecondary

@Composable
fun AuthFailedDialogText(text: String) {
    Text(text.ifEmpty { "账号验证失败，请重新登录。" }, color = textSecondary)
}
