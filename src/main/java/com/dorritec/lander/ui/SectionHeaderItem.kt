/*
 * Lazy-list header item with a fixed title and an upload button. The button reads the workspace
 * state only when clicked, and through two boolean holders it either asks the user to save first
 * or opens the upload step directly.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorritec.lander.game.layout.LayoutDocument
import com.dorritec.lander.ui.components.SectionHeader

internal class SectionHeaderItem(
    private val state: LayoutWorkspaceState,
    private val doc: LayoutDocument?,
    private val confirmUploadSaveState: MutableState<Boolean>,
    private val showUploadState: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader(text = "\u6211\u4e0a\u4f20\u7684", modifier = Modifier.padding(top = 12.dp)) {
            // Enabled only while the workspace is not busy and a document exists, so a null doc
            // always disables uploading.
            TextButton(
                onClick = {
                    if (state.dirty) {
                        // Unsaved changes lead to the save-confirmation step instead of opening
                        // the upload step.
                        confirmUploadSaveState.value = true
                    } else {
                        showUploadState.value = true
                    }
                },
                enabled = !state.busy && doc != null,
                content = LayoutsScreenLabels.uploadLayout,
            )
        }
    }
}
