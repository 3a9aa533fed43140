/*
 * A semantics block that sets a fixed Chinese content description, meaning "redo layout
 * adjustment", for accessibility services.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object RedoDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "重做布局调整"
    }
}
