/*
 * Drives LoginActivity under Robolectric against a BackendStandIn started for each test. The
 * backend's address is committed to the launcher_backend preferences before the activity launches.
 * Tests type into text fields picked by index and click buttons by their visible text. They then
 * check the messages shown, the next started activity and what stays in the dorritec_login
 * preferences. Requests run on a thread named launcher-api and report back through the main
 * looper, so after every click that reaches the server the test calls awaitApi before asserting
 * anything.
 */
package com.dorritec.lander

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorritec.lander.net.LauncherApi
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn

/** LoginActivity against the backend stand-in: log in, register, show/hide password, start with saved credentials. */
@RunWith(AndroidJUnit4::class)
class LoginActivityTest {
    /**
     * An empty rule launches no activity; each test starts one with ActivityScenario, and the rule
     * finds its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStandIn
    /**
     * The hash is computed with the same LauncherApi.hashPassword the app uses, so intent extras
     * and saved preferences can be compared with it directly.
     */
    private val hash = LauncherApi.hashPassword("pass123")

    @Before fun startBackend() {
        backend = BackendStandIn.start()
        backend.newestVersionCode = 30008 // the app's own version: no update dialog unless a test offers one
        // commit() writes synchronously, so the address is in place before any launch reads it.
        app.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
    }

    @After fun stopBackend() = backend.stop()

    /**
     * Indices follow the on-screen order of editable fields: 0 is the user name, 1 the password
     * and, in register mode, 2 the repeated password.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * onNodeWithText needs exactly one match, so a label that appears twice makes the click fail.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the recorded intent off the queue, so a later call sees the next one, and checks that
     * it opens MainActivity.
     */
    private fun startedMain(): Intent =
        shadowOf(app).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component?.className) }

    /**
     * Lets LauncherApi's request thread finish and its callback run on the main looper. (Compose's own
     * waiting never idles while the button's progress indicator spins, so the test waits here.)
     */
    private fun awaitApi() {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20ms until no live thread carries that name or 10 seconds pass, then drains
        // the main looper so the posted callback runs.
        do Thread.sleep(20) while (Thread.getAllStackTraces().keys.any { it.name == "launcher-api" } && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun logIn_wrongPasswordShowsServerMessage_goodOneSavesCredentialsAndOpensMain() {
        app.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE).edit().putString("password", "pass123").commit() // an older version's
        ActivityScenario.launch(LoginActivity::class.java)
        field(0).performTextInput("player")
        field(1).performTextInput("wrong")
        click("登录")
        awaitApi()
        waitForText("用户名或密码错误")
        // A refused login starts no activity.
        assertNull(shadowOf(app).peekNextStartedActivity())

        // performTextInput appends, so the field is cleared before the right password goes in.
        field(1).performTextClearance()
        field(1).performTextInput("pass123")
        click("登录")
        awaitApi()
        val intent = startedMain()
        assertEquals("player" to hash, intent.getStringExtra("username") to intent.getStringExtra("password_hash"))
        // Only the password's hash is saved, never the password itself.
        val prefs = app.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE)
        // Comparing the exact map shows that the plain password key seeded above has been removed,
        // not just left alongside the new entries.
        assertEquals(mapOf("username" to "player", "password_hash" to hash), prefs.all)
    }

    @Test fun register_emptyOrMismatchSendsNothing_successShowsMessage() {
        ActivityScenario.launch(LoginActivity::class.java)
        click("立即注册")
        // With empty fields the message appears without awaitApi, so it is produced before any
        // request is made.
        click("注册")
        waitForText("请输入用户名和密码")
        field(0).performTextInput("newbie")
        field(1).performTextInput("secret1")
        field(2).performTextInput("secret2")
        click("注册")
        waitForText("两次输入的密码不一致")
        field(2).performTextClearance()
        field(2).performTextInput("secret1")
        click("注册")
        awaitApi()
        // Had the mismatch been sent, the name would already be taken now.
        waitForText("注册成功，请登录")
    }

    @Test fun showAndHidePassword() {
        ActivityScenario.launch(LoginActivity::class.java)
        field(1).performTextInput("pass123")
        // The hidden field shows one bullet per character: seven for the seven characters typed.
        field(1).assert(hasText("\u2022".repeat(7)))
        click("显示")
        field(1).assert(hasText("pass123"))
        click("隐藏")
        field(1).assert(hasText("\u2022".repeat(7)))
    }

    @Test fun savedCredentials_checkForUpdateThenContinueToMain() {
        // This is higher than the app's own version code, so the backend offers an update.
        backend.newestVersionCode = 30100
        app.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE).edit()
            .putString("username", "player").putString("password_hash", hash).commit()
        ActivityScenario.launch(LoginActivity::class.java)
        waitForText("稍后提醒")
        // While the update dialog is up nothing has started, so saved credentials do not skip the
        // update check.
        assertNull(shadowOf(app).peekNextStartedActivity())
        click("稍后提醒")
        val intent = startedMain()
        assertEquals("player" to hash, intent.getStringExtra("username") to intent.getStringExtra("password_hash"))
    }

    @Test fun savedCredentials_backFromTheUpdateInstallerContinuesToMain() {
        backend.newestVersionCode = 30100
        app.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE).edit()
            .putString("username", "player").putString("password_hash", hash).commit()
        val scenario = ActivityScenario.launch(LoginActivity::class.java)
        waitForText("下载安装")
        click("下载安装")
        // The download happens off the main thread. Each check advances the main looper by 50ms
        // until the installer intent is recorded, for up to 20 seconds.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(app).peekNextStartedActivity() != null
        }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        // The user leaves the installer (say, cancels it) and is back.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        shadowOf(Looper.getMainLooper()).idle()
        startedMain()
    }
}
