/*
 * Renders the current error message as centred red text across the full width, with 12dp of space
 * above. It is itself the composable content: it takes an AnimatedVisibilityScope, and the message
 * comes from a MutableState passed in by the caller.
 */
package com.dorritec.lander

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.AccentRed

internal class AuthErrorText(
    private val errorMsg: MutableState<String>
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Reading errorMsg.value during composition subscribes to that state, so writing a new
        // message redraws this text without building a new AuthErrorText.
        Text(
            text = errorMsg.value,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = AccentRed,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}
