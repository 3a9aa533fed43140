/*
 * A semantics block that sets a fixed Chinese content description, meaning "select action button",
 * for accessibility services.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object SelectButtonDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "选择操作按钮"
    }
}
