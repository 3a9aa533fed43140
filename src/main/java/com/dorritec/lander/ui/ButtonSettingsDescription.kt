/*
 * A semantics block that sets a fixed Chinese content description, meaning "set button function",
 * for accessibility services.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object ButtonSettingsDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "设置按钮功能"
    }
}
