package com.dorritec.lander

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

// Label of the update button: "retry" after a failed update, "update now" otherwise
internal class UpdateButtonLabel(private val isFailed: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    /**
     * Reads isFailed.value during composition, so the label recomposes whenever that state
     * changes.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Bold label inside the button row; the RowScope receiver is not used.
        Text(
            text = if (isFailed.value) "\u91cd\u8bd5" else "\u7acb\u5373\u66f4\u65b0",
            fontWeight = FontWeight.Bold,
        )
    }

}
