/*
 * Draws the dismiss button of the storage-permission dialog, and a click on it hides the dialog by
 * clearing its visibility flag.
 */
package com.dorritec.lander

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StoragePermissionDismissButton(
    private val showStoragePermissionDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // remember keeps the same click lambda across recompositions, so TextButton does not get a
        // new onClick object on every pass.
        val onClick = remember {
            {
                showStoragePermissionDialog.value = false
            }
        }
        TextButton(
            onClick = onClick,
            content = `ComposableSingletons$MainActivityKt`.`lambda-2`,
        )
    }
}
