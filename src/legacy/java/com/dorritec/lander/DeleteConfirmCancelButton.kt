/*
 * Renders the cancel button of the delete confirmation, using the label from
 * MainActivityComposables.lambda28.
 */
package com.dorritec.lander

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DeleteConfirmCancelButton(
    private val showDeleteConfirm: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click handler is a DeleteConfirmCancel built from the shared visibility state, and
        // remember keeps that one instance across recompositions.
        TextButton(
            onClick = remember { DeleteConfirmCancel(showDeleteConfirm) },
            content = MainActivityComposables.lambda28
        )
    }
}
