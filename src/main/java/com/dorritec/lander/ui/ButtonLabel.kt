/*
 * Renders the semibold label of the update action as a RowScope extension, so it can only be
 * called inside a Row, and shows the retry wording when isFailed is true.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ButtonLabel(isFailed: Boolean) {
    Text(
        if (isFailed) "重新下载" else "立即更新",
        fontWeight = FontWeight.SemiBold,
    )
}
