/*
 * Hosts the launcher once a user has signed in. onCreate checks the credentials passed in the
 * intent, builds the LauncherApi and sets the Compose content. LauncherScreen keeps the state of
 * each tab and sends navigation, back and join requests through a check for unsaved settings or
 * layout edits. It also draws the progress overlays while the game is being prepared. launchGame
 * prepares the game and joins a server on a worker thread and posts every state change back to the
 * main looper. The launch lock is cleared on failure, or by onResume when the player returns from
 * the game; onResume also bumps gameRevision so the workspaces reload.
 */
package com.dorritec.lander

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.game.EmbeddedGame
import com.dorritec.lander.net.GameServer
import com.dorritec.lander.net.LauncherApi
import com.dorritec.lander.ui.AiChatScreen
import com.dorritec.lander.ui.AppUpdateDialog
import com.dorritec.lander.ui.CloudLayoutState
import com.dorritec.lander.ui.HallState
import com.dorritec.lander.ui.HallTab
import com.dorritec.lander.ui.LayoutTab
import com.dorritec.lander.ui.ProfileTab
import com.dorritec.lander.ui.SettingsTab
import com.dorritec.lander.ui.rememberLayoutWorkspace
import com.dorritec.lander.ui.rememberSettingsWorkspace
import com.dorritec.lander.ui.theme.Accent
import com.dorritec.lander.ui.theme.Border
import com.dorritec.lander.ui.theme.DorritecLanderTheme
import com.dorritec.lander.ui.theme.Red
import com.dorritec.lander.ui.theme.TextMuted
import com.dorritec.lander.ui.theme.TextPrimary
import com.dorritec.lander.ui.theme.TextSecondary
import com.dorritec.lander.ui.theme.darkBg
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.update.AppUpdates
import java.util.Locale
import org.json.JSONObject

/**
 * The opt-in is needed for CenterAlignedTopAppBar and TopAppBarDefaults, which material3 marks as
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
class MainActivity : ComponentActivity() {

    /**
     * It is assigned only after the credential check in onCreate passes; when that check fails,
     * setContent is never reached, so LauncherScreen never reads it unset.
     */
    private lateinit var api: LauncherApi
    /**
     * Set on the main thread before the worker starts, and cleared only in main-thread posts or in
     * onResume, so a second tap cannot start a parallel launch.
     */
    private var launchInProgress = false
    /**
     * True only between a call to EmbeddedGame.launch that did not throw and the next onResume.
     */
    private var gameLaunchPending = false
    /**
     * Built on first access, which is the busy check in LauncherScreen.
     */
    internal val updates by lazy { AppUpdates(this) }

    internal val gameStatus = mutableStateOf("")
    /**
     * -1 means no known percentage, and JoiningOverlay then shows a spinner instead of a bar.
     */
    internal val gameProgress = mutableIntStateOf(-1)
    /**
     * This is a plain field rather than saved state, so a recreated activity starts back on the
     * hall tab.
     */
    private val homeTab = mutableIntStateOf(TAB_HALL)
    /**
     * Counts how many times the player has come back from the game; the workspace reload effect is
     * keyed on it.
     */
    internal val gameRevision = mutableIntStateOf(0)

    override fun onResume() {
        super.onResume()
        // The first resume after onCreate finds this false and does nothing. After a game run, the
        // count goes from 0 to 1, for example, so the next visit to a workspace tab loads it
        // again.
        if (gameLaunchPending) {
            gameLaunchPending = false
            launchInProgress = false
            gameRevision.intValue++
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val username = intent.getStringExtra("username") ?: ""
        val passwordHash = intent.getStringExtra("password_hash") ?: ""
        // A missing or empty value sends the user back to login, and the early return skips both
        // api setup and setContent.
        if (username.isEmpty() || passwordHash.isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        api = LauncherApi(applicationContext, username, passwordHash, passwordIsHash = true)
        // Transparent dark bars let content draw behind the system bars; the Scaffold padding
        // passed to each tab keeps the content clear of them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        setContent { DorritecLanderTheme { LauncherScreen() } }
    }

    @Composable
    internal fun LauncherScreen() {
        // remember keeps these states across recompositions but not across activity recreation;
        // only layoutPage uses rememberSaveable and survives that.
        val hallState = remember { HallState(api, this@MainActivity) }
        val settingsState = rememberSettingsWorkspace(this@MainActivity)
        val layoutState = rememberLayoutWorkspace(this@MainActivity)
        val cloudLayout = remember { CloudLayoutState(api, this@MainActivity) }
        var layoutPage by rememberSaveable { mutableIntStateOf(0) }
        val joinLoading = remember { mutableStateOf(false) }
        val showAiChat = remember { mutableStateOf(false) }
        val errorDialog = remember { mutableStateOf<String?>(null) }
        // Starting at -1 makes the first visit differ from revision 0 and load. For example,
        // opening settings sets this to 0 and loads; going back later without a game run does not
        // reload.
        val loadedSettingsRevision = remember { mutableIntStateOf(-1) }
        val loadedLayoutRevision = remember { mutableIntStateOf(-1) }
        // Action to run once the unsaved edits have been dealt with.
        val pendingAfterSave = remember { mutableStateOf<(() -> Unit)?>(null) }
        // Default label for the pending action, shown in the save prompt; each call to
        // withSavedDraft replaces it.
        val pendingActionText = remember { mutableStateOf("进入游戏") }

        // Non-null while EmbeddedGame is preparing files; it drives both busy and the detailed
        // overlay.
        val nativePreparation = EmbeddedGame.preparation.collectAsState().value
        // While busy is true, navigation items are disabled and withSavedDraft drops requests.
        val busy = joinLoading.value || settingsState.busy || layoutState.busy ||
            nativePreparation != null || updates.downloading
        val tab = homeTab.intValue

        // Runs the action right away, or asks first when there are unsaved edits.
        fun withSavedDraft(actionText: String, action: () -> Unit) {
            // The request is dropped, not queued, so a back press while busy is swallowed.
            if (busy) return
            if (!settingsState.dirty && !layoutState.dirty) {
                action()
            } else {
                pendingActionText.value = actionText
                // Setting the action makes the save prompt below appear on the next recomposition.
                pendingAfterSave.value = action
            }
        }

        // Clears every stored login preference before going to LoginActivity, so the next start
        // does not sign in again.
        fun logOut() {
            getSharedPreferences("dorritec_login", MODE_PRIVATE).edit().clear().apply()
            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
            finish()
        }

        // Joining goes through the unsaved-edit prompt. The callbacks let launchGame open the
        // account error dialog or toggle the joining overlay.
        fun join(server: GameServer?) = withSavedDraft("进入游戏") {
            launchGame(server, { errorDialog.value = it }, { joinLoading.value = it })
        }

        // The Unit key runs this once while the screen stays in composition: a first load, then
        // periodic refresh.
        LaunchedEffect(Unit) {
            hallState.refresh()
            hallState.startAutoRefresh()
        }
        // Restarts whenever the tab or the game revision changes; at most the workspace of the
        // current tab loads.
        LaunchedEffect(tab, gameRevision.intValue) {
            // Reload a workspace when its tab is shown after the game has run.
            if (tab == TAB_SETTINGS && loadedSettingsRevision.intValue != gameRevision.intValue) {
                loadedSettingsRevision.intValue = gameRevision.intValue
                settingsState.load()
            }
            if (tab == TAB_LAYOUTS && loadedLayoutRevision.intValue != gameRevision.intValue) {
                loadedLayoutRevision.intValue = gameRevision.intValue
                layoutState.load()
            }
        }

        // Back is taken over only when there is something to handle. On the hall tab with no edits
        // and nothing running, the system default applies.
        BackHandler(enabled = busy || tab != TAB_HALL || settingsState.dirty || layoutState.dirty) {
            withSavedDraft("返回大厅") { homeTab.intValue = TAB_HALL }
        }

        // The chat screen stays shown until its close callback clears the flag; both the settings
        // and profile tabs can open it.
        if (showAiChat.value) AiChatScreen(api) { showAiChat.value = false }
        AppUpdateDialog(updates)
        // The empty dismiss handler means only the button closes this dialog, and that button
        // always logs out.
        errorDialog.value?.let { msg ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = { TextButton(onClick = { errorDialog.value = null; logOut() }) { Text("返回登录", color = Accent) } },
                title = { Text("账户异常", color = Red) },
                text = { Text(msg, color = TextSecondary, fontSize = 14.sp) },
                containerColor = darkCard
            )
        }
        // The label names whichever drafts are dirty; for example, only dirty layout edits give
        // the layout text alone.
        pendingAfterSave.value?.let { action ->
            val scope = when {
                settingsState.dirty && layoutState.dirty -> "游戏设置和操作布局"
                layoutState.dirty -> "操作布局"
                else -> "游戏设置"
            }
            // Saving runs as a chain: settings first, then layouts, then the action, each started
            // from the previous save's after callback. Clearing pendingAfterSave first closes the
            // dialog. Discarding drops both drafts and runs the action at once.
            AlertDialog(
                onDismissRequest = { pendingAfterSave.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        pendingAfterSave.value = null
                        val saveLayout = { if (layoutState.dirty) layoutState.save(after = action) else action() }
                        if (settingsState.dirty) settingsState.save(after = saveLayout) else saveLayout()
                    }) { Text("保存所有修改", color = Accent) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        settingsState.discard()
                        layoutState.discard()
                        pendingAfterSave.value = null
                        action()
                    }) { Text("放弃修改", color = TextSecondary) }
                },
                title = { Text("保存当前编辑？", color = TextPrimary) },
                text = { Text("有尚未保存的${scope}。请保存后再${pendingActionText.value}。", color = TextSecondary, fontSize = 14.sp) },
                containerColor = darkCard
            )
        }

        // The Box stacks the joining overlay above the whole Scaffold.
        Box(Modifier.fillMaxSize()) {
            Scaffold(
                containerColor = darkBg,
                topBar = {
                    CenterAlignedTopAppBar(
                        title = { Text(if (tab == TAB_HALL) "大厅" else "雨酱发射器",
                            color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkBg))
                },
                bottomBar = {
                    if (tab != TAB_PROFILE) {
                        // The bar is hidden on the profile tab, which gets its own back-to-hall
                        // callback instead.
                        NavigationBar(containerColor = darkCard) {
                            // A label's list index is its tab constant: 0 hall, 1 layouts, 2
                            // settings, 3 profile.
                            listOf("大厅", "操作", "设置", "个人").forEachIndexed { i, label ->
                                NavigationBarItem(
                                    selected = tab == i, enabled = !busy, onClick = { homeTab.intValue = i },
                                    icon = { NavigationIcon(i, if (tab == i) Accent else TextSecondary) },
                                    label = { Text(label, fontSize = 11.sp, color = if (tab == i) Accent else TextSecondary) },
                                    colors = NavigationBarItemDefaults.colors(indicatorColor = MaterialTheme.colorScheme.primaryContainer))
                            }
                        }
                    }
                }
            ) { pad ->
                when (tab) {
                    TAB_SETTINGS -> SettingsTab(pad, settingsState, false, { homeTab.intValue = TAB_HALL }, { homeTab.intValue = TAB_LAYOUTS }) { showAiChat.value = true }
                    // Choosing a layout copies its ID, revision and content hash into cloudLayout
                    // before showing it.
                    TAB_LAYOUTS -> LayoutTab(pad, layoutState, layoutPage, { homeTab.intValue = TAB_HALL }, { homeTab.intValue = TAB_SETTINGS }, { layoutPage = it }, {
                        cloudLayout.layoutID = it.layoutID
                        cloudLayout.revision = it.revision
                        cloudLayout.contentHash = it.contentHash
                        cloudLayout.show()
                    }, cloudLayout)
                    TAB_PROFILE -> ProfileTab(pad, api.username, updates, { homeTab.intValue = TAB_HALL }, { showAiChat.value = true }) { logOut() }
                    else -> HallTab(
                        pad, hallState,
                        onJoin = { server -> join(server) },
                        onRefresh = { hallState.refresh() }
                    )
                }
            }
            // Copying into a local value lets the null check smart-cast for the reads below.
            val preparation = nativePreparation
            if (preparation != null) {
                // Bytes are shown as MiB with one decimal; for example, 52428800 bytes gives 50.0.
                // Locale.ROOT keeps the dot as the decimal separator. With no total, the size line
                // is left out.
                val progressText = if (preparation.totalBytes > 0L)
                    String.format(Locale.ROOT, "%.1f / %.1f MiB",
                        preparation.processedBytes / 1_048_576.0,
                        preparation.totalBytes / 1_048_576.0)
                else null
                // The preparation overlay takes priority; the plain joining overlay shows only
                // once preparation is null, using the status set by launchGame and the default
                // hint.
                JoiningOverlay(preparation.status, preparation.percent, progressText, preparation.hint)
            } else if (joinLoading.value) JoiningOverlay(gameStatus.value, gameProgress.intValue)
        }
    }

    /**
     * Only index 1, the layouts tab, has no Material icon, so it is drawn on a canvas.
     */
    @Composable
    private fun NavigationIcon(index: Int, color: Color) = when (index) {
        TAB_HALL -> Icon(Icons.Filled.Home, null, tint = color)
        TAB_SETTINGS -> Icon(Icons.Filled.Settings, null, tint = color)
        TAB_PROFILE -> Icon(Icons.Filled.Person, null, tint = color)
        else -> Canvas(Modifier.size(24.dp)) {
            val stroke = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Maps points on a 24 by 24 grid onto the canvas; for example, (12, 4.5) lands at half
            // the width and 0.1875 of the height.
            fun apply(x: Float, y: Float) = Offset(x / 24f * size.width, y / 24f * size.height)
            drawLine(color, apply(7.5f, 20.25f), apply(7.5f, 3.75f), strokeWidth = stroke.width, cap = stroke.cap)
            drawLine(color, apply(6.75f, 4.5f), apply(12f, 4.5f), strokeWidth = stroke.width, cap = stroke.cap)
            drawLine(color, apply(12f, 4.5f), apply(18f, 9.75f), strokeWidth = stroke.width, cap = stroke.cap)
            drawLine(color, apply(18f, 9.75f), apply(18f, 14.25f), strokeWidth = stroke.width, cap = stroke.cap)
            drawLine(color, apply(18f, 14.25f), apply(12f, 19.5f), strokeWidth = stroke.width, cap = stroke.cap)
            drawLine(color, apply(12f, 19.5f), apply(6.75f, 19.5f), strokeWidth = stroke.width, cap = stroke.cap)
            drawLine(color, apply(15f, 15f), apply(18.75f, 18.75f), strokeWidth = stroke.width, cap = stroke.cap)
        }
    }

    @Composable
    private fun JoiningOverlay(
        status: String,
        progress: Int,
        size: String? = null,
        hint: String = "首次准备需要一些时间，请勿退出应用"
    ) {
        // A clickable with no indication takes every tap, so the screen below cannot be used while
        // the overlay is up.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
            contentAlignment = Alignment.Center) {
            Surface(Modifier.widthIn(max = 300.dp).padding(32.dp), shape = RoundedCornerShape(16.dp), color = darkCard) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // A value of 0 or more gives a bar and a percent figure, so 42 fills 0.42 of
                    // the bar and shows 42%; -1 gives a spinner.
                    if (progress >= 0) {
                        LinearProgressIndicator({ progress / 100f }, Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                            color = Accent, trackColor = Border)
                        Text("$progress%", color = Accent, fontFamily = FontFamily.Monospace, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    } else CircularProgressIndicator(color = Accent, strokeWidth = 4.dp, modifier = Modifier.size(48.dp))
                    Text(status, color = TextPrimary, fontSize = 15.sp)
                    size?.let { Text(it, color = TextSecondary, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }
                    Text(hint, color = TextMuted, fontSize = 12.sp)
                }
            }
        }
    }

    internal fun launchGame(
        server: GameServer?,
        onAuthFailed: (String) -> Unit,
        onJoiningChanged: (Boolean) -> Unit
    ) {
        // A null server means prepare and launch without joining; a server with a blank ip is
        // ignored.
        if (launchInProgress || server?.ip?.isBlank() == true) return
        launchInProgress = true
        onJoiningChanged(true)
        gameStatus.value = "正在准备游戏…"
        gameProgress.intValue = -1
        // Every state write from the worker goes through this handler, so Compose state and the
        // lock change only on the main thread.
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                // Runs on the worker thread and blocks until the installation is ready; the
                // updater gets the main handler and this activity.
                val installation = EmbeddedGame.prepare(applicationContext, GameProgressUpdater(main, this))
                val result = if (server != null) {
                    // Progress returns to indeterminate because the join step reports no
                    // percentage.
                    main.post { gameProgress.intValue = -1; gameStatus.value = "正在验证账号并加入服务器…" }
                    api.udpJoin(server.ip)
                } else JSONObject().put("ok", true)
                main.post {
                    onJoiningChanged(false)
                    // If the activity is closing, the lock is released and nothing is launched or
                    // shown.
                    if (isFinishing || isDestroyed) { launchInProgress = false; return@post }
                    // A result with no ok field counts as failure.
                    if (result.optBoolean("ok", false)) {
                        try {
                            // onResume releases the launch lock once the player is back.
                            gameLaunchPending = true
                            EmbeddedGame.launch(this, installation, api.username, server?.ip)
                        } catch (e: Exception) {
                            // gameLaunchPending is cleared here because onResume will not run for
                            // a launch that never started.
                            gameLaunchPending = false
                            launchInProgress = false
                            Toast.makeText(this, "启动游戏失败：${e.message}", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        launchInProgress = false
                        // Falls back to a generic verification-failed text when the server sends
                        // no message.
                        val msg = result.optString("msg", "验证失败")
                        // BANNED and AUTH_FAILED open the account dialog, which forces a logout;
                        // any other code only shows a toast.
                        when (result.optString("code", "")) {
                            "BANNED", "AUTH_FAILED" -> onAuthFailed(msg)
                            else -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from prepare or from udpJoin ends here; the lock and overlay are
                // reset, and the toast is shown only if the activity is still alive.
                main.post {
                    launchInProgress = false
                    onJoiningChanged(false)
                    if (!isFinishing && !isDestroyed)
                        Toast.makeText(this, "准备游戏失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * The values follow the order of the bottom-bar labels, so a clicked index can be stored as
     * the tab directly.
     */
    companion object {
        private const val TAB_HALL = 0
        private const val TAB_LAYOUTS = 1
        private const val TAB_SETTINGS = 2
        private const val TAB_PROFILE = 3
    }

}
