package com.dorritec.lander.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dorritec.lander.game.layout.LayoutPreview

/** 云端关卡预览的加载状态 */
class CloudPreviewState(
    private val cloud: CloudLayoutState,
    private val id: Long,
) {
    var preview by mutableStateOf<LayoutPreview?>(null); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    private var generation = 0

    fun load() {
        // A load already running is not restarted.
        if (loading) return
        // Each load takes a new number: load gets 1, dispose moves it to 2, so result 1 is dropped.
        val request = ++generation
        loading = true; error = ""
        // 只接受最新一次请求的结果
        cloud.preview(id, onSuccess = {
            if (request == generation) { preview = it; loading = false }
        }, onError = {
            if (request == generation) { error = it; loading = false }
        })
    }

    /**
     * Bumping the number turns any pending callback into a no-op; the load it dropped no longer
     * counts as running, so a later load starts afresh.
     */
    fun dispose() { generation++; loading = false }
}
