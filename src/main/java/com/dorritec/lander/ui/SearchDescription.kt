/*
 * Sets a fixed Chinese content description, meaning "search servers", on whichever semantics node
 * this block is applied to.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object SearchDescription : (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "搜索服务器"
  }
}
