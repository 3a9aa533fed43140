/*
 * Renders a dialog dismiss button that runs the given onDismiss callback, with its label from
 * MainActivityComposables.lambda23.
 */
package com.dorritec.lander

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class LayoutDialogDismissButton(
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = onDismiss,
            content = MainActivityComposables.lambda23
        )
    }
}
