/*
 * Drives MainActivity under Robolectric against a BackendStandIn started fresh for each test, with
 * its base URL written into the app's preferences before any activity launches. Each test opens
 * the "个人" tab and acts on it through the Compose rule. It checks the outcome through Compose
 * nodes, toasts, shared preferences, files and the intents Robolectric records as started. The
 * update tests steer the check by setting version codes on the backend object between clicks, and
 * the last update step stops the backend to make a check fail.
 */
package com.dorritec.lander.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorritec.lander.LoginActivity
import com.dorritec.lander.MainActivity
import com.dorritec.lander.net.LauncherApi
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn

/** The profile tab and the app update, through MainActivity against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileTabTest {
    /**
     * An empty rule launches nothing; it finds the Compose content of whatever activity
     * ActivityScenario starts, so every lookup must follow a launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: BackendStandIn

    @Before fun setUp() {
        backend = BackendStandIn.start()
        // commit() writes synchronously, so the base_url is already stored when MainActivity is
        // launched later in the test.
        app.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
    }

    /**
     * The update test stops the backend itself partway through, so a throw from stopping it again
     * is swallowed instead of failing teardown.
     */
    @After fun tearDown() { runCatching { backend.stop() } }

    /**
     * The password_hash is LauncherApi.hashPassword of the password BackendStandIn seeds for
     * "player", so the tab's authenticated calls succeed.
     */
    private fun openProfile(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra("username", "player").putExtra("password_hash", LauncherApi.hashPassword("pass123")))
        compose.onNodeWithText("个人").performClick()
        return scenario
    }

    // Each round also moves the main looper's clock, so the coroutines' posted resumptions run.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * Matches by substring, so the wait ends once any node's text contains the argument, long
     * dialog bodies included.
     */
    private fun waitForText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Pops the oldest recorded started-activity intent, so each call returns a different one and
     * calls must follow the order of starts; null when none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test fun profileRowsAndLogout() {
        // Gives the login preferences content, so the emptiness check after logout shows that they
        // were cleared.
        app.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE).edit().putString("username", "player").commit()
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra("username", "player").putExtra("password_hash", LauncherApi.hashPassword("pass123")))
        // The logout label piece (a RowScope content) renders.
        lateinit var label: ComposeView
        // LogoutButtonText(true) returns a RowScope content lambda, so it is invoked inside a Row
        // with that Row as receiver, in an extra ComposeView.
        scenario.onActivity { activity ->
            label = ComposeView(activity).apply { setContent { Row { LogoutButtonText(true).invoke(this) } } }
            activity.addContentView(label, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        compose.onNodeWithText("退出登录").assertIsDisplayed()
        // Removing the extra view keeps later lookups of "退出登录" to the app's own nodes, which the
        // indexed lookup further down relies on.
        scenario.onActivity { (label.parent as ViewGroup).removeView(label) }
        compose.onNodeWithText("个人").performClick()

        compose.onNodeWithText("player").assertIsDisplayed()
        compose.onNodeWithText("v2.3.1").assertIsDisplayed()

        compose.onNodeWithText("游戏文件").performScrollTo().performClick()
        // Only existence in the tree is required, whether or not the path is on screen.
        compose.onNodeWithText(File(app.filesDir, "cs16-userdata/cstrike").absolutePath).assertExists()
        compose.onNodeWithText("关闭").performClick()

        compose.onNodeWithText("Nimbra 官网").performScrollTo().performClick()
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://nimbra.example", view.dataString)

        compose.onNodeWithText("第三方许可").performScrollTo().performClick()
        // The license text arrives after the click, so the test waits for it before asserting on
        // the dialog.
        waitForText("Apache License")
        compose.onNodeWithText("Apache-2.0.txt", substring = true).assertIsDisplayed().assert(hasScrollAction())
        compose.onNodeWithText("关闭").performClick()

        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.onNodeWithText("退出登录？").assertIsDisplayed()
        // Two nodes carry exactly this text, the row and the dialog's button; the title's question
        // mark keeps it out of an exact match, and the second node is clicked to confirm.
        compose.onAllNodesWithText("退出登录")[1].performClick()
        compose.waitForIdle()
        assertTrue(app.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test fun updateCheckNewestNewerInstallAndFailure() {
        // BackendStandIn reports a client as newest when its version code is at least
        // newestVersionCode, so the steps at 30008 and 30100 pass only for an app version code
        // from 30008 to 30099.
        backend.newestVersionCode = 30008
        openProfile()
        compose.onNodeWithText("检查更新").performClick()
        waitForText("已是最新版本")
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())

        backend.newestVersionCode = 30100
        compose.onNodeWithText("检查更新").performClick()
        waitForText("发现新版本")
        compose.onNodeWithText("修复已知问题", substring = true).assertIsDisplayed()
        compose.onNodeWithText("稍后提醒").performClick()
        compose.onNodeWithText("下载安装").assertDoesNotExist()

        compose.onNodeWithText("检查更新").performClick()
        waitForText("下载安装")
        compose.onNodeWithText("下载安装").performClick()
        // peek leaves the intent in place, so nextStarted can pop it on the next line.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.dorritec.lander.fileprovider/update/update.apk", install.dataString)
        // The installer gets a content URI rather than a file path, and this flag lets it read
        // that URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The APK lies in the folder file_paths.xml shares.
        assertTrue(File(app.filesDir, "download/update.apk").isFile)
        waitFor { compose.onAllNodesWithText("下载安装").fetchSemanticsNodes().isEmpty() }

        // With the HTTP server stopped, the check cannot reach the backend.
        backend.stop()
        compose.onNodeWithText("检查更新").performClick()
        waitForText("检查失败，请点击重试")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检查更新失败："))
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        // 30100 exceeds the app's version code, so BackendStandIn reports forceUpdate as true.
        backend.minimumVersionCode = 30100
        openProfile()
        compose.onNodeWithText("检查更新").performClick()
        waitForText("本次更新完成后才能继续使用。")
        compose.onNodeWithText("稍后提醒").assertDoesNotExist()
        // Unlike pressBack, this does not throw if back would leave the app; the dialog must still
        // be shown afterwards.
        Espresso.pressBackUnconditionally()
        compose.onNodeWithText("本次更新完成后才能继续使用。").assertIsDisplayed()
    }
}
