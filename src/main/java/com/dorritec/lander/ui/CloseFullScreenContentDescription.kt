/*
 * Sets a fixed accessibility content description on a semantics receiver, for use as a Compose
 * semantics block.
 */
package com.dorritec.lander.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object CloseFullScreenContentDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) { properties.contentDescription = "关闭全屏布局预览" }
}
