/*
 * A semantics block that sets a fixed Chinese content description, meaning "search button icon",
 * for accessibility services.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object SearchIconDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "搜索按钮图标"
    }
}
