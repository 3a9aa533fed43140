/*
 * Callback that calls onDismiss only if working, fixed at construction, is false.
 */
package com.dorritec.lander.ui

private class CloudLayoutDetailDialogDismiss(
    private val working: Boolean,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // 进行中时禁止关闭
        if (!working) onDismiss()
    }
}
