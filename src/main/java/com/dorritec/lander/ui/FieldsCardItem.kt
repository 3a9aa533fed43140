/*
 * Draws one card showing a group of setting fields as rows, reading each value from the shared
 * workspace state and sending edits back to it through state.edit. Rows are disabled while the
 * state is busy.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dorritec.lander.game.settings.SettingField
import com.dorritec.lander.ui.components.CardGroup
import com.dorritec.lander.ui.components.RowDivider

internal class FieldsCardItem(
    private val fields: List<SettingField>,
    private val state: SettingsWorkspaceState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CardGroup {
            fields.forEachIndexed { index, field ->
                if (index > 0) {
                    // Skipping the first index puts dividers only between rows.
                    RowDivider()
                }
                // A field with no entry in values shows its default value.
                val value = state.values[field.id] ?: field.defaultValue

                SettingRow(
                    field = field,
                    value = value,
                    enabled = !state.busy,
                    onChange = { newValue -> state.edit(field.id, newValue) },
                )
            }
        }
    }
}
