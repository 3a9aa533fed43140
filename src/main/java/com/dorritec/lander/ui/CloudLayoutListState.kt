/*
 * Holds Compose-observable state for a searchable, paged list fetched through the API.
 * ensureLoaded or load() fetch page 1, and load(false) appends the next page while hasMore is
 * true. search only resets state and never fetches, so a caller must then call ensureLoaded or
 * load. Each request captures generation, and a callback whose captured value no longer matches is
 * ignored; this is how search and refresh drop stale results.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dorritec.lander.net.LauncherApi
import com.dorritec.lander.net.LayoutItem

/**
 * 云端规则列表的"懒加载 + 搜索 + 分页加载更多"状态。
 * 所有请求经 [LauncherApi]。UI 读 by-delegate 触发重组
 */
class CloudLayoutListState(
    private val api: LauncherApi,
    /** 原样透传给接口 */
    private val scope: String,
) {
    var items by mutableStateOf(emptyList<LayoutItem>())
        internal set
    var total by mutableIntStateOf(0)
        internal set
    internal var page = 0
    var loaded by mutableStateOf(false)
        internal set
    var loading by mutableStateOf(false)
        internal set
    var loadingMore by mutableStateOf(false)
        internal set
    var error by mutableStateOf("")
        internal set
    var moreError by mutableStateOf("")
        internal set

    /** 当前搜索词（变化触发重组）；只由 [search] 设置 */
    var query by mutableStateOf("")
        private set

    /** 请求代号；搜索、重置加载或刷新时递增，使在途的旧回调被丢弃 */
    internal var generation = 0

    /** 已无更多（本页返回空，或追加后行数未增长） */
    internal var exhausted = false

    /**
     * Example: total 45 with 40 items loaded and not exhausted gives true. exhausted stops paging
     * even if total is never reached.
     */
    val hasMore get() = !exhausted && items.size < total

    /** 尚未加载时加载一次；之后保持状态直到 [search]/[refresh] */
    fun ensureLoaded() {
        if (!loaded && !loading) load()
    }

    /** 设置搜索词（截取前 80 字符）并重置列表状态；词没变就不动 */
    fun search(value: String) {
        val truncated = value.take(80)
        // Extra text beyond the 80-character limit leaves truncated unchanged, so it does not
        // reset the list.
        if (truncated == query) return
        query = truncated
        // Bumping generation drops any reply still pending for the old query.
        generation++
        items = emptyList(); total = 0; loaded = false; page = 0; exhausted = false
        error = ""; moreError = ""; loading = false; loadingMore = false
    }

    /**
     * @param reset true=按当前搜索词重新载入第 1 页并清空已加载；false=追加下一页
     */
    fun load(reset: Boolean = true) {
        // Only one request runs at a time; a call made while one is in flight is dropped, not
        // queued.
        if (loading || loadingMore) return
        // Appending needs a loaded first page and remaining rows.
        if (!reset && (!loaded || !hasMore)) return
        if (reset) generation++
        val gen = generation
        if (reset) loading = true else loadingMore = true
        if (reset) error = ""
        moreError = ""
        // page only advances on success, so a failed append retries the same page number.
        val nextPage = if (reset) 1 else page + 1
        // Rows are merged by distinct id. Example: 20 rows plus a page of the same 20 ids stays at
        // 20 and sets exhausted. A reset failure goes to error, and an append failure goes to
        // moreError.
        api.fetchLayoutList(
            nextPage, query = query.trim(), scope = scope,
            onResult = { newTotal, newItems ->
                if (gen != generation) return@fetchLayoutList
                val merged = (if (reset) newItems else items + newItems).distinctBy { it.id }
                exhausted = newItems.isEmpty() || (!reset && merged.size == items.size)
                items = merged; total = newTotal; page = nextPage
                loaded = true; loading = false; loadingMore = false
            },
            onError = { msg ->
                if (gen != generation) return@fetchLayoutList
                if (reset) error = msg else moreError = msg
                loading = false; loadingMore = false
            },
        )
    }

    /**
     * Unlike ensureLoaded, this reloads page 1 even while a request is running. Old items stay
     * visible until the new page replaces them.
     */
    fun refresh() {
        // generation 递增让在途的旧回调被丢弃
        generation++; loading = false; loadingMore = false
        load(reset = true)
    }
}
