/*
 * Provides the text for the password visibility button, reading showPassword during composition so
 * that flipping the state recomposes the label.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.textSecondary

internal class ShowPasswordLabel(
    private val showPassword: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The text names the action a tap performs: hide when the password is shown, show when it
        // is hidden.
        Text(
            text = if (showPassword.value) "隐藏" else "显示",
            color = textSecondary,
            fontSize = 13.sp
        )
    }
}
