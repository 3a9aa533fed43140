/*
 * Builds the top section of the server list as a composable lambda that the caller invokes inside
 * its own layout. The lambda stacks three parts in a padded column: a title line with the user's
 * name, a row of four equal-width action buttons, and a statistics row. Each button's handler is
 * an object built from the activity and, for some buttons, the caller's MutableState flags. The
 * statistics row reads the loading flag and the server list while composing, so it appears or
 * disappears as those shared states change.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.accentBlue
import com.dorritec.lander.ui.theme.accentGreen
import com.dorritec.lander.ui.theme.accentRed
import com.dorritec.lander.ui.theme.onlineGreen
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary

// Header of the server list: title, welcome line, action buttons and server statistics.
internal fun ServerListHeader(
    activity: MainActivity,
    showAiChat: MutableState<Boolean>,
    showStoragePermissionDialog: MutableState<Boolean>,
    showLayoutDialog: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    servers: MutableState<List<GameServer>>,
    onlineCount: Int,
    totalPlayers: Int
): @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 14.dp)
    ) {
        // SpaceBetween pins the title to the left edge and the welcome text to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "锐竞 CS1.6",
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // The text joins a fixed greeting with activity.username, so a user named abc sees
            // 欢迎回来，abc. Only this line ends in an ellipsis when it is too long; the title has
            // maxLines but no overflow setting.
            Text(
                "欢迎回来，" + activity.username,
                color = textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Spacer(Modifier.height(12.dp))
        // Every button uses weight(1f), so the four share whatever width is left after the three
        // 8dp gaps.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // remember has no keys, so the handler is built once from the first showAiChat it
            // receives and reused on every recomposition. If a later call passes a different state
            // object, this handler still holds the first one.
            FilledTonalButton(
                onClick = remember { MainActivityServerListScreenClosure15x1x1x2x1x1(showAiChat) },
                modifier = Modifier.height(36.dp).weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    accentGreen.copy(alpha = 0.15f),
                    accentGreen
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text("AI助手", fontSize = 12.sp, maxLines = 1)
            }
            // Unlike the first handler, this handler and the next two are created anew on every
            // composition. This one receives only the activity.
            FilledTonalButton(
                onClick = OpenInstallClientAction(activity),
                modifier = Modifier.height(36.dp).weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    Color(0xFFFFF3C4).copy(alpha = 0.15f),
                    Color(0xFFFFD54F)
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text("公告", fontSize = 12.sp, maxLines = 1)
            }
            // This handler receives both dialog flags, so it can work with
            // showStoragePermissionDialog as well as showLayoutDialog.
            FilledTonalButton(
                onClick = OpenLayoutDialogAction(activity, showStoragePermissionDialog, showLayoutDialog),
                modifier = Modifier.height(36.dp).weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(accentBlue.copy(alpha = 0.12f), accentBlue),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text("布局", fontSize = 12.sp, maxLines = 1)
            }
            FilledTonalButton(
                onClick = SignOutAction(activity),
                modifier = Modifier.height(36.dp).weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(accentRed.copy(alpha = 0.12f), accentRed),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text("退出", fontSize = 12.sp, maxLines = 1)
            }
        }
        // Reading isLoading.value and servers.value here makes this block recompose when either
        // one changes. The spacer and the chip row appear only after loading has finished and the
        // list holds at least one server. During a refresh, or with an empty list, both are
        // skipped and the header becomes shorter.
        if (isLoading.value.not() && servers.value.isEmpty().not()) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // onlineCount and totalPlayers are plain values worked out by the caller and only
                // turned into text here.
                activity.StatChip(
                    "在线服务器",
                    onlineCount.toString(),
                    onlineGreen
                )
                activity.StatChip(
                    "在线玩家",
                    totalPlayers.toString(),
                    accentBlue
                )
                // This count is the only figure derived here: a list holding 7 servers shows "7",
                // whether or not those servers are online.
                activity.StatChip(
                    "总服务器",
                    servers.value.size.toString(),
                    textSecondary
                )
            }
        }
    }
}
