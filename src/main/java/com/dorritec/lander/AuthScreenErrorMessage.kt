/*
 * Renders the current authentication error as full-width red small body text with a 12 dp top gap,
 * reading it through LoginActivity.getAuthErrorMsg on each recomposition; because the class is
 * itself a composable lambda taking an AnimatedVisibilityScope, it can be passed as
 * AnimatedVisibility content.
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
import com.dorritec.lander.ui.theme.accentRed

class AuthScreenErrorMessage(
    private val errorMsgState: MutableState<String>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Text(
            text = LoginActivity.getAuthErrorMsg(errorMsgState),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = accentRed,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
