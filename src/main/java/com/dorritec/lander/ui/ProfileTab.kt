package com.dorritec.lander.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.BuildConfig
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.update.AppUpdates

/**
 * The launcher's profile tab. The tab bar is hidden here, so the back arrow leads to the hall;
 * the update row runs a user-started check whose result AppUpdates reports (toast or dialog).
 */
@Composable
fun ProfileTab(
    pad: PaddingValues,
    username: String,
    updates: AppUpdates,
    onBack: () -> Unit,
    onAssistant: () -> Unit,
    onLogout: () -> Unit,
) {
    // The header row keeps its height, and the Box below takes whatever height is left.
    Column(Modifier.fillMaxSize().padding(pad)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is always shown here, unlike SettingsTab, because the tab bar is
            // hidden on this tab.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textPrimary)
            }
            Text("个人中心", Modifier.padding(start = 8.dp), color = textPrimary,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // weight(1f) gives the profile screen all the height under the header. The update row
        // calls check(true), the user-started check whose outcome AppUpdates reports itself.
        Box(Modifier.weight(1f)) {
            // Rows stay usable except while an update downloads (the launcher is busy then).
            ProfileScreen(
                username = username,
                version = BuildConfig.VERSION_NAME,
                enabled = !updates.downloading,
                updateStatus = updates.status,
                checkingUpdate = updates.checking,
                onCheckUpdate = { updates.check(true) },
                onAssistant = onAssistant,
                onLogout = onLogout,
            )
        }
    }
}
