/*
 * Column content for a two-entry dropdown menu, Rename and Delete. Each entry sets the shared menu
 * flag to false and then calls its own callback, so the menu is already marked closed when the
 * callback runs.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LocalLayoutMenu(
    private val onRename: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The flag is cleared before onRename runs, so a callback that reopens the menu is not
        // undone afterwards.
        DropdownMenuItem(
            text = LayoutsScreenLabels.rename,
            onClick = {
                menuState.value = false
                onRename()
            },
        )
        DropdownMenuItem(
            text = LayoutsScreenLabels.delete,
            onClick = {
                menuState.value = false
                onDelete()
            },
        )
    }
}
