/*
 * Returns a composable confirm button that closes the delete prompt and then runs the delete
 * callback.
 */
package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun DeleteConfirmButton(
    onDelete: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>
): @Composable () -> Unit = {
    TextButton(
        onClick = remember(onDelete) {
            {
                // Hides the prompt before onDelete runs. The handler is rebuilt only when onDelete
                // changes.
                showDeleteConfirm.value = false
                onDelete()
            }
        }
    ) {
        Text("删除")
    }
}
