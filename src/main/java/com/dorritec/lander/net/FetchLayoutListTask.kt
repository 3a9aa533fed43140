/*
 * Loads one page of layouts and posts its total and items to onSuccess on the main thread. Scope
 * and paging are checked first. When the server reports marketSearch, it searches and pages
 * remotely. An unfiltered combined request asks for a plain page. Otherwise every page is fetched
 * once, cached in api.legacyListCache under layoutNetworkLock, then filtered and paged locally.
 */
package com.dorritec.lander.net

import java.io.IOException

internal class FetchLayoutListTask(
        private val query: String?,
        private val scope: String,
        private val page: Int,
        private val pageSize: Int,
        private val api: LauncherApi,
        private val onSuccess: (Int, List<LayoutItem>) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            val normalizedQuery = LayoutListSearch.query(query)
            // "legacy" and the empty string both become "combined". Any unknown scope throws
            // before a request is made.
            val normalizedScope = when (scope) {
                "legacy", "combined", "" -> "combined"
                "market", "mine" -> scope
                else -> throw IOException("布局列表范围无效。")
            }
            // Pages count from 1, and pageSize must lie between 1 and 100 inclusive.
            if (page < 1 || pageSize !in 1..100) throw IOException("布局分页参数无效。")
            val result = if (api.layoutCapabilities().marketSearch) {
                api.requestLayoutPage(page, pageSize, normalizedQuery, normalizedScope)
            } else if (normalizedQuery.isEmpty() && normalizedScope == "combined") {
                api.requestLayoutPage(page, pageSize)
            } else {
                // Without server-side search, filter and page the full list locally (cached for 60 seconds).
                val cached = synchronized(api.layoutNetworkLock) {
                    val current = api.legacyListCache
                    if (current != null && System.currentTimeMillis() - current.first < 60_000) current.second
                    else LayoutListSearch.all({ p, s -> api.requestLayoutPage(p, s) }, LayoutItem::id).also {
                        api.legacyListCache = System.currentTimeMillis() to it
                    }
                }
                // "market" keeps only items that are published and neither pending nor rejected.
                // "combined" keeps every item, and the query then matches on name, description or
                // uploader.
                val filtered = cached.filter { item ->
                    ((normalizedScope == "mine" && item.isOwner) ||
                        (normalizedScope == "market" && item.published && !item.pending && !item.rejected) ||
                        (normalizedScope == "combined")) &&
                        LayoutListSearch.matches(normalizedQuery, item.layoutName, item.layoutDesc, item.uploader)
                }
                LayoutListSearch.page(filtered, page, pageSize)
            }
            // A failed request throws before this line, so onSuccess is posted only when a result
            // exists.
            api.main.post { onSuccess(result.total, result.items) }
        }
    }
