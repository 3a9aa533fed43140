package com.dorritec.lander.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorritec.lander.net.LayoutItem
import com.dorritec.lander.ui.components.CardGroup
import com.dorritec.lander.ui.components.TextTabs
import com.dorritec.lander.ui.theme.accentAmber

/**
 * The layouts tab: page 0 is the layout editor, the other pages list the local layouts and then
 * the cloud layouts (page 1 my uploads, page 2 the market). onCloud is handed the listing a row
 * opens; the host records it on [cloud] and shows it.
 */
@Composable
internal fun LayoutTab(
    pad: PaddingValues,
    state: LayoutWorkspaceState,
    page: Int,
    onHall: () -> Unit,
    onSettings: () -> Unit,
    onPage: (Int) -> Unit,
    onCloud: (CloudLayoutRef) -> Unit,
    cloud: CloudLayoutState,
) {
    // The insets apply to the editor and to the list pages alike.
    Box(Modifier.fillMaxSize().padding(pad)) {
        // Every page but 0 goes to the list screen, which treats 1 as my uploads and any other
        // page as the market.
        if (page == 0) LayoutEditorPage(state, onHall, onSettings, onPage)
        else LayoutsScreen(state, page, onPage, onCloud, cloud)
    }
}

/**
 * The list pages: the local layouts card, tabs for my uploads and the market, the chosen cloud
 * list with its states and paging, and the detail, upload and save-first dialogs.
 */
@Composable
internal fun LayoutsScreen(
    state: LayoutWorkspaceState,
    page: Int,
    onPage: (Int) -> Unit,
    onCloud: (CloudLayoutRef) -> Unit,
    cloud: CloudLayoutState,
) {
    val confirmUploadSaveState = remember { mutableStateOf(false) }
    val showUploadState = remember { mutableStateOf(false) }
    // This counter is used only as a key of the load effect, so bumping it reruns ensureLoaded on
    // the same list.
    val retry = remember { mutableIntStateOf(0) }
    val mine = page == 1
    val list = if (mine) cloud.own else cloud.market
    // The shown list loads once, again after a search reset it, and again after a retry.
    LaunchedEffect(list, list.query, retry.intValue) { list.ensureLoaded() }
    // The list generation and the listing's hash go along, so a listing replaced meanwhile is not opened.
    val onOpen = remember(list, onCloud) {
        { item: LayoutItem -> onCloud(CloudLayoutRef(item.id, list.generation, item.hashCode())) }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "local") { LocalLayoutsCard(state, onPage) }
        item(key = "tabs") {
            // Tab index 0 or 1 maps to page 1 or 2, so the tabs never lead back to the editor.
            TextTabs(listOf("我的布局", "布局市场"), if (mine) 0 else 1, { onPage(it + 1) }, Modifier.padding(top = 12.dp))
        }
        if (mine) {
            // The piece is called as itself: a class of a composable function type has no generic
            // invoke the lazy list could call.
            item(key = "mine-header") { SectionHeaderItem(state, state.document, confirmUploadSaveState, showUploadState)(this) }
        } else {
            item(key = "search") { CloudMarketSearchField(list) }
        }
        when {
            // Order matters: an error wins over the loading and empty states, and the empty text
            // shows only once the list has loaded.
            list.error.isNotEmpty() -> item(key = "failure") {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    FailureMessage(list.error)
                    RetryButtonItem(retry)
                }
            }
            // The padded box keeps the row's height before loading starts, with the spinner shown
            // only while a load runs.
            !list.loaded -> item(key = "loading") {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    if (list.loading) CircularProgressIndicator(color = accentAmber)
                }
            }
            list.items.isEmpty() -> item(key = "empty") {
                Column {
                    // My uploads have one empty text; the market tells "nothing published" (blank
                    // query) apart from "no match".
                    EmptyContent(if (mine) "还没有上传过布局" else if (list.query.isBlank()) "暂无已发布的布局" else "没有找到匹配的布局")(this)
                }
            }
            else -> {
                items(list.items, key = CloudItemKey, contentType = CloudListContentType) { item ->
                    CardGroup { CloudListItemContent(item, mine, onOpen)(this) }
                }
                // Reaching the end loads the next page; after a failed page the button retries it.
                if (list.hasMore || list.moreError.isNotEmpty()) item(key = "more") {
                    // Keyed on the item count, this reruns each time a page grows the list while
                    // the more row stays composed.
                    LaunchedEffect(list, list.items.size, block = CloudListLoadEffect(list))
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // The spinner replaces the button while a page loads, so the button cannot
                        // start a second load.
                        if (list.loadingMore) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        else TextButton(onClick = CloudListRetryAction(list)) { CloudListRetryLabel(list)(this) }
                    }
                }
            }
        }
    }

    // Every action but dismiss closes the dialog only in the callback it hands to cloud.
    cloud.opened?.let { item ->
        CloudLayoutDetailDialog(
            item, cloud, working = cloud.workingId != null,
            // The applied layout replaces the current one, so the editor reloads it.
            onDownload = { cloud.download(item) { cloud.opened = null; state.load() } },
            onPublish = { cloud.publish(item) { cloud.opened = null } },
            onDelete = { cloud.delete(item) { cloud.opened = null } },
            onDismiss = { cloud.opened = null },
        )
    }
    if (showUploadState.value) CloudUploadDialog(cloud) { showUploadState.value = false }
    // Uploads send the saved current layout, so unsaved edits are saved first.
    if (confirmUploadSaveState.value) {
        // The dialog hides itself before saving, and the upload dialog opens only from the save's
        // callback.
        CloudUploadSaveFirstDialog(
            onSave = {
                confirmUploadSaveState.value = false
                state.save { showUploadState.value = true }
            },
            onDismiss = { confirmUploadSaveState.value = false },
        )
    }
}

/** The labels of SectionHeaderItem and LocalLayoutMenu. */
internal object LayoutsScreenLabels {
    /** The upload button's label in the "my uploads" header (SectionHeaderItem). */
    val uploadLayout: @Composable RowScope.() -> Unit = rowLabel("上传当前布局")

    /** The local layout menu's rename entry (LocalLayoutMenu). */
    val rename: @Composable () -> Unit = menuLabel("重命名")

    /** The local layout menu's delete entry (LocalLayoutMenu). */
    val delete: @Composable () -> Unit = menuLabel("删除")
}

/**
 * Each call builds a lambda over fixed text, so the object's labels are made once and then shared.
 */
private fun rowLabel(text: String): @Composable RowScope.() -> Unit = { Text(text, color = accentAmber) }

private fun menuLabel(text: String): @Composable () -> Unit = { Text(text) }
