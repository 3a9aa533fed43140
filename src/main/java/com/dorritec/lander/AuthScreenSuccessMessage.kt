/*
 * Renders the current authentication success message as full-width green small body text with a 12
 * dp top gap, read through LoginActivity.getAuthSuccessMsg; it mirrors the error message
 * composable except for its colour and the state it reads, and its AnimatedVisibilityScope
 * parameter lets it serve as animated content.
 */
package com.dorritec.lander

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorritec.lander.ui.theme.onlineGreen

class AuthScreenSuccessMessage(
    private val successMsgState: MutableState<String>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Text(
            text = LoginActivity.getAuthSuccessMsg(successMsgState),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = onlineGreen,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
