package com.dorritec.lander.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dorritec.lander.game.layout.LayoutPreview
import com.dorritec.lander.net.LauncherApi
import com.dorritec.lander.net.LayoutItem

/**
 * 云端布局操作：我的布局 / 市场 Tab 列表，及下载、发布、删除、上传。
 */
class CloudLayoutState(
    private val api: LauncherApi,
    context: Context
) {
    /**
     * Toasts use the application context so they outlive the caller and hold no screen context.
     */
    private val app = context.applicationContext

    val own = CloudLayoutListState(api, "mine")
    val market = CloudLayoutListState(api, "market")

    /**
     * Holds the id of the item being worked on, or null when idle. Only work sets it and only done
     * clears it.
     */
    var workingId by mutableStateOf<Long?>(null)
        private set

    /** The listing the layouts tab asked to open: its id, the list generation it was shown in and its content hash. */
    var layoutID = 0L
    var revision = 0
    var contentHash = 0

    /** The listing whose detail dialog is open, or null. */
    var opened by mutableStateOf<LayoutItem?>(null)

    /** Opens the asked-for listing while a list still shows it as it was; a listing refreshed or changed since is not opened. */
    fun show() {
        opened = listOf(own, market).filter { it.generation == revision }
            .flatMap { it.items }.firstOrNull { it.id == layoutID && it.hashCode() == contentHash }
    }

    fun preview(id: Long, onSuccess: (LayoutPreview) -> Unit, onError: (String) -> Unit) {
        api.previewLayout(id, onSuccess, onError)
    }

    /**
     * Both tabs are refreshed because a change to one layout may show up in either list.
     */
    private fun refreshLists() {
        // The legacy 60-second list cache would hand back the lists from before the change.
        api.legacyListCache = null
        own.refresh()
        market.refresh()
    }

    fun download(item: LayoutItem, onApplied: () -> Unit) {
        work(item.id) { done ->
            api.downloadLayout(
                item.id,
                onSuccess = {
                    done()
                    toast("已应用「${item.layoutName}」，下次进入游戏生效")
                    onApplied()
                },
                onError = { msg ->
                    done()
                    toast(msg)
                }
            )
        }
    }

    fun publish(item: LayoutItem, onDone: () -> Unit) {
        work(item.id) { done ->
            api.publishLayout(
                item.id,
                onSuccess = {
                    done()
                    toast("已提交发布，审核通过后其他玩家可见")
                    onDone()
                    refreshLists()
                },
                onError = { msg ->
                    done()
                    toast(msg)
                }
            )
        }
    }

    fun delete(item: LayoutItem, onDone: () -> Unit) {
        work(item.id) { done ->
            api.deleteLayout(
                item.id,
                onSuccess = {
                    done()
                    toast("布局已删除")
                    onDone()
                    refreshLists()
                },
                onError = { msg ->
                    done()
                    toast(msg)
                }
            )
        }
    }

    /**
     * Upload does not go through work, so it neither sets workingId nor is blocked by it.
     */
    fun upload(name: String, desc: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        api.uploadLayout(
            name, desc,
            onSuccess = {
                toast("上传成功，可在“我的布局”中发布到布局市场")
                onSuccess()
                refreshLists()
            },
            onError = onError
        )
    }

    /** 同一时间只允许一个操作；block 结束时调用 done 清除进行中标记。 */
    private fun work(id: Long, block: (done: () -> Unit) -> Unit) {
        // Only one download, publish or delete may run at a time. A call made while workingId is
        // set returns silently and never invokes any of its callbacks.
        if (workingId != null) return
        workingId = id
        // Every path in block must call done, on success and on error. Otherwise workingId stays
        // set and all later operations are ignored.
        block { workingId = null }
    }

    private fun toast(message: String) {
        Toast.makeText(app, message, Toast.LENGTH_LONG).show()
    }
}

/** One cloud listing as a row of the layouts tab opens it (see [CloudLayoutState.show]). */
data class CloudLayoutRef(val layoutID: Long, val revision: Int, val contentHash: Int)
