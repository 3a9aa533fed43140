/*
 * Renders the account page as a scrolling column of card groups: an avatar with the username's
 * first letter, an assistant entry, a version row, update, files, website and license rows, and a
 * logout button. Three remembered booleans decide whether the files dialog, the licenses dialog or
 * the logout confirmation is drawn on top. Rows only set these flags or call the caller's
 * callbacks, so logout and update checks happen outside this screen. The enabled flag gates every
 * clickable row and the logout button.
 */
package com.dorritec.lander.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.components.CardGroup
import com.dorritec.lander.ui.components.ListRow
import com.dorritec.lander.ui.components.RowDivider
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.accentBlue
import com.dorritec.lander.ui.theme.accentCyan
import com.dorritec.lander.ui.theme.accentDanger
import com.dorritec.lander.ui.theme.accentGreen
import com.dorritec.lander.ui.theme.amberContainer
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.textMuted
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * State for the update check comes in through updateStatus and checkingUpdate, and the caller
 * changes it after onCheckUpdate; this screen only displays it.
 */
@Composable
fun ProfileScreen(
    username: String,
    version: String,
    enabled: Boolean,
    updateStatus: String,
    checkingUpdate: Boolean,
    onCheckUpdate: () -> Unit,
    onAssistant: () -> Unit,
    onLogout: () -> Unit,
) {
    // The context is used to resolve the config directory and to launch the browser intent.
    val context = LocalContext.current
    // These flags survive recomposition but not removal of the screen, so any open dialog closes
    // when the screen leaves composition.
    var showFiles by remember { mutableStateOf(false) }
    var showLicenses by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }

    // Each dialog is composed before the main column and shows only while its flag is true;
    // dismissing or pressing the button resets the flag to hide it.
    if (showFiles) {
        AlertDialog(
            onDismissRequest = { showFiles = false },
            title = { Text("游戏资源与玩家配置") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("游戏资源和玩家配置由应用管理。可在“布局 → 我的布局”中管理本机布局，或从“布局市场”下载其他玩家的布局。",
                        color = textSecondary)
                    Text("玩家配置目录（应用私有存储，普通文件管理器无法直接访问）：", color = textMuted, fontSize = 12.sp)
                    SelectionContainer {
                        // SelectionContainer makes the absolute path copyable, because the dialog
                        // says ordinary file managers cannot open that private directory.
                        Text(PlayerConfigManager.configDir(context).absolutePath, color = textPrimary, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showFiles = false }) { Text("关闭") } },
            containerColor = darkCard,
        )
    }

    // The licenses dialog loads its text each time it enters composition, so every reopening
    // reloads it.
    if (showLicenses) {
        LicensesDialog(onClose = { showLicenses = false })
    }

    // The confirm button clears the flag before calling onLogout, so the dialog is already marked
    // closed if the callback moves the user away.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text("退出登录？") },
            text = { Text("退出后需要重新登录才能使用后端功能。") },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; onLogout() }) {
                    Text("退出登录", color = accentDanger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("取消") }
            },
            containerColor = darkCard,
        )
    }

    // The scroll modifier comes before padding, so the 16dp padding scrolls with the content
    // instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CardGroup {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(amberContainer, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the first character of the username in upper case, for example "alice"
                    // becomes "A".
                    Text(
                        text = username.take(1).uppercase(),
                        color = accentAmber,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(14.dp))
                // Weight 1f gives the name column all width left after the 56dp avatar and 14dp
                // spacer, so a long name is cut with an ellipsis rather than pushing the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        username,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text("锐竞账号 · 已登录", color = textMuted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        CardGroup {
            // Tapping only calls onAssistant; the row stays visible but inactive while enabled is
            // false.
            ListRow(
                title = "小锐喵 AI 助手",
                subtitle = "地图、玩法、操作设置，随时问",
                icon = { ProfileIcon(Icons.Filled.AutoAwesome, accentAmber) },
                rowEnabled = enabled,
                onClick = onAssistant,
            )
            RowDivider(60.dp)
            // This row has no onClick, so it is display only; a version of "1.4.0" shows as
            // "v1.4.0".
            ListRow(
                title = "当前版本",
                trailing = "v$version",
                icon = { ProfileIcon(Icons.Filled.Edit, accentCyan) },
            )
        }

        CardGroup {
            // The row is blocked while a check runs, to prevent repeated requests: enabled true
            // and checkingUpdate true gives rowEnabled false, and the subtitle shows whatever
            // status text the caller passes.
            ListRow(
                title = "检查更新",
                subtitle = updateStatus,
                icon = { ProfileIcon(Icons.Filled.Update, accentGreen) },
                rowEnabled = enabled && !checkingUpdate,
                onClick = onCheckUpdate,
            )
            RowDivider(60.dp)
            ListRow(
                title = "游戏文件",
                subtitle = "查看玩家配置位置与布局管理说明",
                icon = { ProfileIcon(Icons.AutoMirrored.Filled.InsertDriveFile, accentBlue) },
                rowEnabled = enabled,
                onClick = { showFiles = true },
            )
            RowDivider(60.dp)
            ListRow(
                title = "Nimbra 官网",
                icon = { ProfileIcon(Icons.Filled.Language, accentBlue) },
                rowEnabled = enabled,
                onClick = {
                    runCatching {
                        // NEW_TASK lets the intent start even when the context is not an Activity,
                        // and the surrounding runCatching swallows the exception thrown when no
                        // app can handle the link, so the tap then does nothing.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://nimbra.example"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
            )
            RowDivider(60.dp)
            ListRow(
                title = "第三方许可",
                icon = { ProfileIcon(Icons.AutoMirrored.Filled.Article, textSecondary) },
                rowEnabled = enabled,
                onClick = { showLicenses = true },
            )
        }

        CardGroup {
            // The button only opens the confirmation dialog; onLogout runs only after the user
            // confirms there.
            TextButton(
                onClick = { confirmLogout = true },
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                // When enabled is false the button is disabled and its icon and label are replaced
                // by a message saying logout is unavailable while offline.
                if (!enabled) {
                    Text("离线时无法退出登录", fontWeight = FontWeight.SemiBold)
                } else {
                    Icon(Icons.AutoMirrored.Filled.Logout, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("退出登录", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Draws the icon at 18dp in the given color on a 32dp circle filled with the same color at 16%
 * opacity, giving every row a matching tinted badge.
 */
@Composable
private fun ProfileIcon(icon: ImageVector, color: Color) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(color.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
    }
}

@Composable
private fun LicensesDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // produceState shows a loading message first, then replaces it with the result of loadLicenses
    // run on the IO dispatcher, so the file read happens off the main thread. The coroutine is
    // cancelled if the dialog closes before loading finishes.
    val licenses by produceState(initialValue = "正在加载许可…") {
        value = withContext(Dispatchers.IO) { loadLicenses(context) }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("第三方许可") },
        text = {
            SelectionContainer {
                // Scrolls, since the licence texts run far past the dialog's height.
                Text(licenses, Modifier.verticalScroll(rememberScrollState()), color = textSecondary, fontSize = 11.sp)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
        containerColor = darkCard,
    )
}
