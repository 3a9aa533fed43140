/*
 * Compose UI for cloud layouts: a list row, a detail dialog with a preview and owner actions, an
 * upload form, a market search field and a prompt to save before uploading. Each composable takes
 * its data as parameters and reports user actions through callbacks or through the
 * CloudLayoutState and CloudLayoutListState objects passed in. A private status mapping is shared
 * by the row and the detail dialog, so both show the same tag for the same item. The detail dialog
 * owns a preview object whose loading and disposal follow the composition. The upload dialog keeps
 * its form state in remembered holders and hands them to handler objects.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.net.LayoutItem
import com.dorritec.lander.ui.components.StatusTag
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.accentBlue
import com.dorritec.lander.ui.theme.accentRed
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.onlineGreen
import com.dorritec.lander.ui.theme.textMuted
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary

/**
 * Picks the owner-facing status label and colour, and the branch order settles overlaps: a
 * rejected item shows the rejected tag even if published is also true, and an unpublished item
 * gets the unpublished tag before pending is checked. Pending only matters for a published,
 * non-rejected item, and published, not rejected and not pending falls through to the published
 * tag.
 */
private fun LayoutItem.statusTag(): Pair<String, Color> {
    return when {
        rejected -> "未通过" to accentRed
        !published -> "未发布" to accentBlue
        pending -> "审核中" to accentAmber
        else -> "已发布" to onlineGreen
    }
}

/**
 * One list entry. showOwnerStatus switches it between the owner's view, with a status tag and
 * upload time, and the public view, with the author name, and the whole row is one click target.
 */
@Composable
fun CloudLayoutRow(
    item: LayoutItem,
    showOwnerStatus: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the name column the leftover width, so the use count at the end keeps
        // its natural size.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name also takes the remaining width inside its own row, so a long name is
                // cut with an ellipsis instead of pushing the status tag out of view.
                Text(
                    text = item.layoutName,
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                if (showOwnerStatus) {
                    Spacer(Modifier.width(6.dp))
                    val (text, color) = item.statusTag()
                    StatusTag(text, color)
                }
            }
            // The second line shows the upload time in the owner view and the author in the public
            // view.
            Text(
                text = if (showOwnerStatus) item.uploadTime else "作者 ${item.uploader}",
                color = textMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
        // The use count appears only for items others can see, meaning published and not rejected.
        // Counts of 100 or more are drawn in amber, so 99 stays in the secondary colour and 100
        // turns amber.
        if (item.published && !item.rejected) {
            Text(
                text = "${item.downloadCount} 次使用",
                color = if (item.downloadCount >= 100) accentAmber else textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
}

/**
 * Detail dialog for one layout. While working is true, outside taps and the close button do
 * nothing and every action button is disabled, so the dialog stays open and unchanged until the
 * running action ends.
 */
@Composable
fun CloudLayoutDetailDialog(
    item: LayoutItem,
    cloud: CloudLayoutState,
    working: Boolean,
    onDownload: () -> Unit,
    onPublish: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on item.id, so opening another item starts with the delete confirmation closed.
    var confirmDelete by remember(item.id) { mutableStateOf(false) }
    // A new preview is made whenever the item or the cloud state changes. The launched effect
    // below loads it, and the disposable effect disposes the old one when it is replaced or when
    // the dialog leaves composition.
    val preview = remember(item.id, cloud) { CloudPreviewState(cloud, item.id) }
    LaunchedEffect(preview) { preview.load() }
    DisposableEffect(preview) { onDispose { preview.dispose() } }

    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { if (!working) onDismiss() },
                enabled = true
            ) { Text("关闭", color = accentRed) }
        },
        title = {
            Column {
                Text(item.layoutName, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("作者 ${item.uploader}", color = textSecondary, fontSize = 13.sp)
                    // Only the owner sees the status tag here, matching the row's owner view.
                    if (item.isOwner) {
                        Spacer(Modifier.width(8.dp))
                        val (text, color) = item.statusTag()
                        StatusTag(text, color)
                    }
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                CloudLayoutPreviewPanel(preview, item.layoutName)

                // Sizes above 1024 bytes are shown in KB with one decimal, so 2048 gives 2.0 KB
                // and 1536 gives 1.5 KB, while exactly 1024 stays as 1024 B.
                val size = if (item.fileSize > 1024) "%.1f KB".format(item.fileSize / 1024f)
                else "${item.fileSize} B"
                // listOfNotNull drops the use count for unpublished or rejected items and drops a
                // blank upload time, so the separator only joins parts that are present. For
                // example, a rejected item with a blank time shows just its size.
                val meta = listOfNotNull(
                    if (item.published && !item.rejected) "${item.downloadCount} 次使用" else null,
                    size,
                    item.uploadTime.takeIf { it.isNotBlank() }
                ).joinToString("  ·  ")
                Text(meta, color = textMuted, fontSize = 12.sp)

                // A blank description is replaced by placeholder text and drawn muted, so it does
                // not read as the author's own words.
                Text(
                    text = item.layoutDesc.ifBlank { "作者没有填写简介" },
                    color = if (item.layoutDesc.isBlank()) textMuted else textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )

                // The rejection note is shown only to the owner. The publish button below is
                // hidden for rejected items, so delete is the only owner-specific action left for
                // them.
                if (item.isOwner && item.rejected) {
                    Text(
                        text = "审核未通过，原因请查看官网邮件。如需重新发布，请删除后重新上传。",
                        color = accentRed,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }

                // Download is offered to everyone, owner or not, and its label switches to a busy
                // text while working.
                Button(
                    onClick = onDownload,
                    enabled = !working,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(22.dp)
                ) {
                    Text(
                        if (working) "处理中…" else "下载并使用",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Text(
                    text = "将替换当前操作布局，下次进入游戏生效",
                    color = textMuted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )

                if (item.isOwner) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Publish is offered only for a draft, meaning not published and not
                        // rejected. When it is hidden, the delete button's weight lets it fill the
                        // row alone.
                        if (!item.published && !item.rejected) {
                            OutlinedButton(
                                onClick = onPublish,
                                enabled = !working,
                                shape = RoundedCornerShape(22.dp),
                                modifier = Modifier.weight(1f)
                            ) {
                                Text("提交审核", fontSize = 13.sp)
                            }
                        }
                        // Delete does not call onDelete; it only raises the confirmation dialog
                        // below.
                        OutlinedButton(
                            onClick = { confirmDelete = true },
                            enabled = !working,
                            shape = RoundedCornerShape(22.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = accentRed
                            ),
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("删除", fontSize = 13.sp)
                        }
                    }
                }
            }
        },
        containerColor = darkCard
    )

    // Drawn as a second dialog over the detail dialog. Confirming closes it first and then calls
    // onDelete, while cancel and outside taps only close it. The warning about other players
    // losing access appears only when the item is currently public.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete()
                }) { Text("确定", color = accentRed) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("取消") }
            },
            title = { Text("删除布局") },
            text = {
                Text(
                    if (item.published && !item.rejected)
                        "删除后其他玩家将无法再下载「${item.layoutName}」，确定删除吗？"
                    else "确定删除「${item.layoutName}」吗？",
                    color = textSecondary
                )
            },
            containerColor = darkCard
        )
    }
}

/**
 * Upload form dialog. Its state holders are remembered without keys, so the name, description,
 * busy flag and error survive recomposition while the dialog stays in composition and start empty
 * each time it is shown again.
 */
@Composable
fun CloudUploadDialog(
    cloud: CloudLayoutState,
    onDismiss: () -> Unit
) {
    val name = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The handlers are kept across recompositions, as the lambdas they stand for would be.
    val cancel = remember(onDismiss) { CloudUploadDialogCancel(onDismiss, uploading) }
    // confirm is given all four form and status holders together with cloud and onDismiss, and is
    // rebuilt when either of those two changes. The text-change handlers are built once because
    // each holds only its own field.
    val confirm = remember(cloud, onDismiss) { CloudUploadDialogConfirm(cloud, uploading, error, name, desc, onDismiss) }
    val nameChanged = remember { CloudUploadDialogNameChanged(name) }
    val descChanged = remember { CloudUploadDialogDescChanged(desc) }

    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = {
            // The upload runs through cloud.upload; its callbacks reset uploading on both
            // outcomes, so the buttons and fields become usable again after a failure.
            TextButton(
                onClick = confirm,
                enabled = !uploading.value && name.value.isNotBlank()
            ) { Text(if (uploading.value) "上传中…" else "上传") }
        },
        dismissButton = {
            TextButton(
                onClick = cancel
            ) { Text("取消") }
        },
        title = { Text("上传布局") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "上传已保存的当前布局及其自定义图标。上传后可在“我的布局”中发布，审核通过后其他玩家可见。",
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                // The fields are disabled while uploading so their text cannot be edited
                // mid-upload. The upload button also stays off while the name is empty or only
                // whitespace.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = nameChanged,
                    label = { Text("布局名称") },
                    singleLine = true,
                    enabled = !uploading.value,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = desc.value,
                    onValueChange = descChanged,
                    label = { Text("简介（可选）") },
                    maxLines = 4,
                    enabled = !uploading.value,
                    modifier = Modifier.fillMaxWidth()
                )
                // An empty string means no error. Nothing is shown until a failure sets it.
                if (error.value.isNotEmpty()) {
                    Text(error.value, color = accentRed, fontSize = 12.sp)
                }
            }
        },
        containerColor = darkCard
    )
}

/** The market's search field; clearing it resets the search. */
@Composable
fun CloudMarketSearchField(market: CloudLayoutListState) {
    // The clear button exists only while the query is non-empty. Each keystroke goes straight to
    // market.search, with no delay or batching here.
    OutlinedTextField(
        value = market.query,
        onValueChange = market::search,
        placeholder = { Text("搜索布局名称、简介或作者") },
        singleLine = true,
        trailingIcon = if (market.query.isEmpty()) null else {
            { TextButton(onClick = ResetSearch(market)) { Text("清除") } }
        },
        modifier = Modifier.fillMaxWidth()
    )
}

/** Asked before an upload while the layout has unsaved edits: save them, then upload. */
@Composable
fun CloudUploadSaveFirstDialog(onSave: () -> Unit, onDismiss: () -> Unit) {
    // Only the save button calls onSave; cancel and outside taps both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onSave) { Text("保存并上传", color = accentAmber) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("先保存当前布局？") },
        text = { Text("上传的是已保存的当前布局。有尚未保存的修改，请先保存后再上传。", color = textSecondary) },
        containerColor = darkCard
    )
}
