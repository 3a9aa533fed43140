/*
 * Full-width text button that reports an empty string to onSelect, offering no window icon so the
 * in-app icon is used instead.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ClearSelectionButtonItem(onSelect: (String) -> Unit) {
    TextButton(onClick = { onSelect("") }, modifier = Modifier.fillMaxWidth()) { Text("无窗口图标（应用内 app 图标）") }
}
