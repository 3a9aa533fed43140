/*
 * Row label whose text depends on moreError: empty gives the load-more prompt, and any other value
 * gives the retry prompt, both drawn in textSecondary.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorritec.lander.ui.theme.textSecondary

internal class CloudListRetryLabel(
    private val cloud: CloudLayoutListState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (cloud.moreError.isEmpty()) "加载更多" else "重试",
            color = textSecondary,
        )
    }
}
