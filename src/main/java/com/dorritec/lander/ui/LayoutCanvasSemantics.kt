/*
 * A stateless shared object that gives any node it is applied to the same fixed content
 * description, which names undoing a layout adjustment.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object LayoutCanvasSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "撤销布局调整"
    }
}
