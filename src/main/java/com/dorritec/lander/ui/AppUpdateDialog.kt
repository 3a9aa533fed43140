/*
 * Draws the app-update prompt from the state held in an AppUpdates object, and draws nothing while
 * its showDialog flag is off. Which content appears is chosen from that state: an offer with
 * release notes, a running download with a progress bar, or an error panel when failure text is
 * present. The buttons call back into AppUpdates, with downloadAndInstall() to start or retry and
 * dismiss() to close. A forced update or a running download leaves no way to close the dialog.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dorritec.lander.ui.components.BrandLogo
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.accentRed
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.dividerColor
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary
import com.dorritec.lander.update.AppUpdates

@Composable
fun AppUpdateDialog(updates: AppUpdates) {
    // Returning before AlertDialog removes the dialog from the composition entirely, so the scroll
    // position remembered inside it is dropped and starts at the top the next time it is shown.
    if (!updates.showDialog) return

    val isForce = updates.force
    val isDownloading = updates.downloading
    // An empty failure string means no error. Any non-empty text switches the title and the
    // confirm button to their retry wording and adds the error panel.
    val hasFailure = updates.failure.isNotEmpty()
    // Closing is allowed only when the update is optional and nothing is downloading. This flag
    // guards the dismiss request and the back-press setting, and the "later" button repeats the
    // same test inline.
    val allowDismiss = !isForce && !isDownloading

    val shape = RoundedCornerShape(10.dp)

    // The dismiss request is checked against allowDismiss even though back press is already
    // disabled when it is false, so no route closes a forced or downloading dialog. Clicks outside
    // never dismiss, whatever the state.
    AlertDialog(
        onDismissRequest = {
            if (!allowDismiss) return@AlertDialog
            updates.dismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = allowDismiss,
            dismissOnClickOutside = false,
        ),
        shape = shape,
        containerColor = darkCard,
        titleContentColor = textPrimary,
        textContentColor = textSecondary,
        tonalElevation = 0.dp,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandLogo(size = 36.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = when {
                            // The order of these cases matters: with both a download running and
                            // failure text set, the title reads as downloading, while the body
                            // still shows both the progress bar and the error panel, because those
                            // two blocks are tested separately.
                            isDownloading -> "正在更新"
                            hasFailure -> "更新未完成"
                            else -> "发现新版本"
                        },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The version is shown exactly as AppUpdates holds it, after a fixed prefix.
                    Text(
                        text = "版本 ${updates.version}",
                        style = MaterialTheme.typography.bodySmall,
                        color = accentAmber,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The release notes appear only in the plain offer state. An empty message is
                // replaced by a default line, so the body is never blank.
                if (!isDownloading && !hasFailure) {
                    Text(
                        text = updates.message.ifEmpty {
                            "新版本已就绪，更新后即可继续体验。"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Shown only for a forced update, to explain why there is no "later" button.
                    if (isForce) {
                        Text(
                            text = "本次更新完成后才能继续使用。",
                            style = MaterialTheme.typography.bodySmall,
                            color = accentAmber,
                            modifier = Modifier.padding(top = 14.dp),
                        )
                    }
                }

                if (isDownloading) {
                    Text(
                        text = "正在下载安装包，请稍候。",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(18.dp))
                    // The bar and the percent label both read updates.progress, so they always
                    // agree.
                    LinearProgressIndicator(
                        progress = updates.progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = accentAmber,
                        trackColor = dividerColor,
                        strokeCap = StrokeCap.Butt,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = updates.progressText,
                            style = MaterialTheme.typography.bodySmall,
                            color = textSecondary,
                        )
                        // The percentage is truncated, not rounded. For example, 0.678 gives 67.8,
                        // which shows as 67%, and 0.999 shows as 99%.
                        Text(
                            text = "${(updates.progress * 100).toInt()}%",
                            style = MaterialTheme.typography.labelLarge,
                            color = accentAmber,
                        )
                    }
                }

                // Independent of the download branch above, so an error stays visible even while a
                // new download is running.
                if (hasFailure) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = accentRed.copy(alpha = 0.08f),
                        border = BorderStroke(1.dp, accentRed.copy(alpha = 0.30f)),
                    ) {
                        Text(
                            text = updates.failure,
                            style = MaterialTheme.typography.bodySmall,
                            color = accentRed,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (!isDownloading) {
                // The confirm button is hidden during a download so downloadAndInstall() can't start a
                // second download; after a failure the same call serves as the retry.
                Button(
                    onClick = { updates.downloadAndInstall() },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(),
                ) {
                    // The button keeps a single action, and only its label changes, so the retry
                    // goes through the same download path as the first attempt.
                    Text(if (hasFailure) "再试一次" else "下载安装")
                }
            }
        },
        dismissButton = {
            if (!isDownloading && !isForce) {
                // Shown only under the same conditions as allowDismiss, so the button never
                // appears when the dialog cannot be closed.
                TextButton(onClick = { updates.dismiss() }) {
                    Text("稍后提醒")
                }
            }
        },
    )
}
