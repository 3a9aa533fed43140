/*
 * Drives MainActivity and its hall under Robolectric against a BackendStandIn started for each
 * test, on a fixed 480×800dp screen. Each launch passes a user name and the hash of "pass123" as
 * extras. Most tests wait until the local test server appears in the list before acting. Helpers
 * find tab buttons outside dialogs and dialog buttons inside them. The until helper runs the main
 * looper on each poll, so results posted from request threads show up. Two tests hold the
 * EmbeddedGame monitor to keep the app's game preparation or settings save waiting, which lets
 * them observe the state before the game starts.
 */
package com.dorritec.lander

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorritec.lander.game.EmbeddedGame
import com.dorritec.lander.game.settings.GameSettings
import com.dorritec.lander.net.LauncherApi
import com.dorritec.lander.ui.HallState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import su.dalbemex.engine.XashActivity

/** MainActivity and its hall, driven against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h800dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStandIn
    /**
     * As a getter, it reads the port of the backend started for the current test.
     */
    private val localServer get() = "127.0.0.1:${backend.udpPort}"

    @Before fun start() {
        backend = BackendStandIn.start()
        setBaseUrl(backend.baseUrl)
    }

    /**
     * runCatching is needed because a test may already have stopped the backend itself.
     */
    @After fun stop() { runCatching { backend.stop() } }

    private fun setBaseUrl(url: String) =
        ctx.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", url).commit()

    /** Waits, running the main looper, until [what] holds. */
    private fun until(what: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /**
     * shown matches substrings and listed matches only whole texts, so listed does not find a
     * server name inside longer text.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun listed(name: String) = compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty()

    private fun launch(user: String = "player", awaitList: Boolean = true): Pair<ActivityScenario<MainActivity>, MainActivity> {
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(ctx, MainActivity::class.java).putExtra("username", user).putExtra("password_hash", LauncherApi.hashPassword("pass123")))
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        // Pass awaitList as false for launches whose list load is expected to fail.
        if (awaitList) until { shown("本地测试服") }
        // The activity is captured through onActivity; the !! assumes the launch reached it.
        return scenario to activity!!
    }

    /**
     * Requiring a click action and no dialog ancestor keeps a tab label apart from the same text
     * in list content or in dialogs.
     */
    private fun nav(label: String) = compose.onNode(hasText(label) and hasClickAction() and !hasAnyAncestor(isDialog()))
    private fun dialogButton(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(isDialog()))
    /**
     * Waiting for idle after each click lets recomposition finish before the next lookup.
     */
    private fun SemanticsNodeInteraction.click() = apply { performClick(); compose.waitForIdle() }

    private fun startedGame(activity: MainActivity): Intent {
        // Consumes the started intent and checks that it opens XashActivity.
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(XashActivity::class.java.name, intent.component?.className)
        return intent
    }

    @Test fun openLauncher_loginWithoutCredentials_retry_tabsSwitch() {
        // Without user extras, MainActivity finishes at once and sends the user to LoginActivity.
        val bare = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(bare.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(bare).nextStartedActivity.component?.className)

        // The list fails while the backend cannot be reached; retry loads it once it can.
        setBaseUrl("http://127.0.0.1:1")
        launch(awaitList = false)
        until { shown("重试") }
        // The retry succeeds only if it uses the restored address rather than the one read at
        // launch.
        setBaseUrl(backend.baseUrl)
        compose.onNodeWithText("重试").click()
        until { shown("本地测试服") }

        nav("设置").click()
        compose.onNodeWithText("游戏设置").assertExists()
        // The search field belongs to the hall tab only, so its presence shows which tab is
        // displayed.
        compose.onNodeWithContentDescription("搜索服务器").assertDoesNotExist()
        nav("大厅").click()
        compose.onNodeWithContentDescription("搜索服务器").assertExists()
    }

    @Test fun hall_search_filter_favourite_refresh_announcement() {
        val (scenario, _) = launch()
        compose.onNodeWithText("de_dust2 · 0/16").assertExists()
        // The query matches the whitelist server even though "office" is not in its shown name, so
        // search looks beyond the name.
        compose.onNodeWithContentDescription("搜索服务器").apply { performTextInput("office"); compose.waitForIdle() }
        assertTrue(listed("白名单服") && !listed("本地测试服") && !listed("维护服"))
        compose.onNodeWithContentDescription("搜索服务器").performTextClearance()
        // The online filter hides the maintenance server.
        nav("在线").click()
        assertTrue(listed("本地测试服") && !listed("维护服"))
        nav("收藏").click()
        compose.onNodeWithText("还没有收藏的服务器").assertExists()
        nav("全部").click()
        compose.onNodeWithContentDescription("收藏白名单服").click()
        // The favourite is stored in the launcher_ui preferences under "favorites" as this exact
        // string.
        assertEquals(setOf("白名单服@"), ctx.getSharedPreferences("launcher_ui", Context.MODE_PRIVATE).getStringSet("favorites", null))
        nav("收藏").click()
        assertTrue(listed("白名单服") && !listed("本地测试服"))
        // After recreation the favourite is read back, and its button now offers removal.
        scenario.recreate()
        until { shown("本地测试服") }
        compose.onNodeWithContentDescription("取消收藏白名单服").assertExists()

        // Another player joins: a pull shows the new count, and so does the automatic refresh later.
        assertTrue(LauncherApi(ctx, "maker", "pass123").udpJoin(localServer).getBoolean("ok"))
        // Pulling down the scrollable list refreshes it and shows the count raised by the other
        // account's join.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown(top, bottom, 600) }
        until { shown("de_dust2 · 1/16") }
        assertTrue(LauncherApi(ctx, "player", "pass123").udpJoin(localServer).getBoolean("ok"))
        // Advancing the Compose clock by AUTO_REFRESH_MS triggers the periodic refresh without any
        // gesture.
        compose.mainClock.advanceTimeBy(HallState.AUTO_REFRESH_MS)
        until { shown("de_dust2 · 2/16") }

        compose.onNodeWithText("服务器公告：", substring = true).click()
        until { shown("关闭") }
        // The greeting with the user name appears exactly once inside the dialog.
        assertEquals(1, compose.onAllNodes(hasText("player 你好", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size)
        dialogButton("关闭").click()
        assertTrue(!shown("关闭"))
    }

    @Test fun join_overlay_engineStarted_blankIp_backFromGame() {
        val (scenario, activity) = launch()
        // Tapping this label starts no preparation and no activity.
        compose.onNodeWithText("需白名单").click()
        assertTrue(!shown("正在准备游戏"))
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // Holding the game lock keeps the launch in preparation: overlay up, tabs disabled.
        synchronized(EmbeddedGame) {
            compose.onNodeWithText("加入").click()
            compose.onNodeWithText("正在准备游戏…").assertExists()
            nav("设置").assertIsNotEnabled()
        }
        // The last four arguments carry the user name and the server to connect to.
        val argv = startedGame(activity).getStringArrayExtra("argv_array")!!.toList()
        assertEquals(listOf("+name", "player", "+connect", localServer), argv.takeLast(4))

        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Stopping and resuming the activity counts as a return from the game, which bumps
        // gameRevision once.
        assertEquals(1, activity.gameRevision.intValue)
    }

    @Test fun join_bannedForcesLogout_otherFailureToasts() {
        val (first, banned) = launch("banned")
        compose.onNodeWithText("加入").click()
        // Joining as the user "banned" brings up the account dialog instead of a game.
        until { shown("账户异常") }
        assertTrue(shown("账号 banned 已被封禁"))
        dialogButton("返回登录").click()
        assertTrue(banned.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(banned).nextStartedActivity.component?.className)
        // Closing the first scenario leaves only the next launch's content for lookups.
        first.close()

        val (_, player) = launch()
        // Stopping the backend after the list has loaded makes the join fail. The toast then
        // begins with one of two messages, depending on how the failure shows up.
        backend.stop()
        compose.onNodeWithText("加入").click()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法连接游戏服务器") || ShadowToast.getTextOfLatestToast().startsWith("服务器无响应"))
        assertTrue(!shown("账户异常"))
        assertNull(shadowOf(player).peekNextStartedActivity())
    }

    /** Unsaved settings: back asks and discards; start-without-server asks and saves first; the game's own change shows after it. */
    @Test fun unsavedPrompt_discardAndSave_startWithoutServer_reloadAfterGame() {
        val (scenario, activity) = launch()
        // Takes a snapshot of the saved settings, compared later to find what the save changed.
        val before = GameSettings.load(ctx).values
        nav("设置").click()
        until { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // The first toggleable control in the settings tab is the one changed throughout the test.
        fun toggle() = compose.onAllNodes(isToggleable())[0]
        fun toggleState() = toggle().fetchSemanticsNode().config[SemanticsProperties.ToggleableState]
        val initial = toggleState()

        toggle().click()
        // With an unsaved change, back asks whether to save. Discarding returns to the hall and
        // leaves the switch as it was.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { shown("保存当前编辑？") }
        dialogButton("放弃修改").click()
        compose.onNodeWithContentDescription("搜索服务器").assertExists()
        nav("设置").click()
        assertEquals(initial, toggleState())

        toggle().click()
        // Switching tabs keeps the unsaved change, so the direct start below still finds it and
        // asks first.
        nav("大厅").click()
        compose.onNodeWithText("直接启动游戏").click()
        until { shown("有尚未保存的游戏设置") }
        // The save waits on the game lock held here; the launch must not start before it ends.
        synchronized(EmbeddedGame) {
            // The save waits on the held monitor, and no preparation overlay may appear until the
            // monitor is released.
            dialogButton("保存所有修改").click()
            assertTrue(!shown("正在准备游戏"))
        }
        val argv = startedGame(activity).getStringArrayExtra("argv_array")!!.toList()
        // A start without a server ends with the name only and has no +connect.
        assertEquals(listOf("+name", "player"), argv.takeLast(2))
        val saved = GameSettings.load(ctx).values
        val changed = saved.filter { before[it.key] != it.value }
        // Exactly one setting differs from the snapshot: the toggled one.
        assertEquals(1, changed.size)

        // The game writes the old value back; coming back from it reloads the settings tab.
        GameSettings.save(ctx, changed.mapValues { before.getValue(it.key) })
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        nav("设置").click()
        // Returning from the game reloads the settings tab, so the switch goes back to its initial
        // state.
        until { toggleState() == initial }
    }
}
