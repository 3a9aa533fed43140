/*
 * A semantics block that sets a fixed Chinese content description, meaning "finish full-screen
 * layout editing", for accessibility services.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object DoneDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "完成全屏布局编辑"
    }
}
