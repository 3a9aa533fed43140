/*
 * Shows an update failure line in the accent red colour, using the theme's bodyMedium style, with
 * 12dp padding on every side.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorritec.lander.ui.theme.accentRed

@Composable
internal fun FailureMessage(failMsg: String) {
    // failMsg is placed after a fixed prefix as given; an empty message shows only the prefix.
    Text(
        "更新失败：$failMsg",
        modifier = Modifier.padding(12.dp),
        color = accentRed,
        style = MaterialTheme.typography.bodyMedium,
    )
}
