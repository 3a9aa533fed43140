/*
 * Retry button that adds one to the shared retry counter on each click, so 2 becomes 3.
 */
package com.dorritec.lander.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun RetryButtonItem(retry: MutableIntState) {
    TextButton(onClick = { retry.intValue = retry.intValue + 1 }) { Text("重试加载") }
}
