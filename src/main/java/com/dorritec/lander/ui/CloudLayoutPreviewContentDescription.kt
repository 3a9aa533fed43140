/*
 * Assigns a fixed content description when invoked as a semantics lambda, and one shared instance
 * serves every call.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object CloudLayoutPreviewContentDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "全屏预览布局"
    }
}
