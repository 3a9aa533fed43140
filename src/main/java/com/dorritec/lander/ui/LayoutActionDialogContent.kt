/*
 * Builds the rows of a lazy list for picking a layout button action: an optional custom entry,
 * then a locked notice, then one row per entry in layoutActions. Preset rows accept taps only
 * while presetsEnabled is true, and a tap passes that action to onSelect. The row whose command
 * equals current gets an amber tint instead of the dark background.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.darkBg
import com.dorritec.lander.ui.theme.textMuted

internal class LayoutActionDialogContent(
    private val onCustom: (() -> Unit)?,
    private val presetsEnabled: Boolean,
    private val current: String?,
    private val onSelect: (LayoutEditorAction) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        if (onCustom != null) {
            // The fixed keys "custom" and "locked" share the key space with the commands, so no
            // command may equal either of them.
            scope.item(key = "custom") {
                LayoutActionDialogCustomItem(current, onCustom)
            }
        }
        if (!presetsEnabled) {
            scope.item(key = "locked") {
                Text("预设按钮已满，关闭某个内置按钮后可选择预设操作", color = textMuted)
            }
        }
        with(scope) {
            // Compose rejects duplicate lazy-list keys, so every command in layoutActions must be
            // distinct.
            items(
                items = layoutActions,
                key = { action -> action.command },
            ) { action ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = presetsEnabled) { onSelect(action) },
                    shape = RoundedCornerShape(8.dp),
                    color = if (action.command == current) {
                        accentAmber.copy(alpha = 0.12f)
                    } else {
                        darkBg
                    },
                    content = LayoutActionDialogItemContent(action, presetsEnabled, current),
                )
            }
        }
    }
}
