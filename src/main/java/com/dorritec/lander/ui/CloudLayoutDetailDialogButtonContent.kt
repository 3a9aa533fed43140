/*
 * Fills a button's RowScope with an 18 dp spinner while working is true, or a semibold text label
 * otherwise.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorritec.lander.ui.theme.textPrimary

private class CloudLayoutDetailDialogButtonContent(
    private val working: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // working is a fixed constructor value, so showing a change needs a new instance.
        if (working) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = textPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("下载并使用", fontWeight = FontWeight.SemiBold)
        }
    }
}
