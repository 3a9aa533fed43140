/*
 * Drives the AI assistant chat through MainActivity with Compose test APIs. setUp starts
 * BackendStandIn, stores its address, launches the activity as player, and opens the chat from the
 * profile tab, so every test begins with the empty input showing. Replies come from network calls
 * off the main thread, so waitForText advances the main looper in 50 ms steps inside
 * compose.waitUntil until a node contains the expected text.
 */
package com.dorritec.lander.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorritec.lander.MainActivity
import com.dorritec.lander.net.LauncherApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import standin.BackendStandIn

/** The AI assistant chat, opened from MainActivity's profile tab, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AiChatScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: BackendStandIn

    @Before fun setUp() {
        backend = BackendStandIn.start()
        app.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra("username", "player").putExtra("password_hash", LauncherApi.hashPassword("pass123")))
        compose.onNodeWithText("个人").performClick()
        compose.onNodeWithText("小锐喵 AI 助手").performClick()
        compose.onNodeWithText("输入你的问题").assertIsDisplayed()
    }

    /**
     * runCatching keeps teardown from failing when a test has already stopped the backend itself.
     */
    @After fun tearDown() { runCatching { backend.stop() } }

    private fun send(text: String) {
        // The chat input is the only node on screen that accepts text.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        // Idling with a time step lets delayed main-thread work run between the semantic tree
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun sendRepliesAsMarkdownWithHistoryLinksAndClose() {
        // An empty or blank draft sends nothing.
        compose.onNodeWithText("发送").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("发送").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextClearance()

        send("换弹键")
        // **player** renders bold without its asterisks, [使用说明](url) as its label.
        waitForText("player，关于「换弹键」（第 1 轮）")
        // No node may still show the link's raw bracket markup.
        compose.onAllNodesWithText("[使用说明]", substring = true).fetchSemanticsNodes().let { assertEquals(0, it.size) }
        // The second question puts a link at the start of a reply line; the reply counts round 2.
        send("准星\n[使用说明](${backend.baseUrl}/help)")
        waitForText("」（第 2 轮）")

        // Tapping the link label opens the link.
        val reply = compose.onAllNodesWithText("」（第 2 轮）", substring = true).onLast()
        // Once the reply node is located, its text layout is read through the GetTextLayoutResult
        // semantics action.
        val node = reply.fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        // y is the vertical middle of the reply's second line, so a tap 2 px from the left edge
        // lands on the link label that starts that line.
        val y = (layouts[0].getLineTop(1) + layouts[0].getLineBottom(1)) / 2
        reply.performTouchInput { click(Offset(2f, y)) }
        shadowOf(Looper.getMainLooper()).idle()
        // The tap opens the link as an activity started from the application; nextStartedActivity
        // is null if nothing started.
        val view = shadowOf(app).nextStartedActivity!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("${backend.baseUrl}/help", view.dataString)

        // Closing the chat returns to the profile tab, which is recognized by its update button.
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("输入你的问题").assertDoesNotExist()
        compose.onNodeWithText("检查更新").assertIsDisplayed()
    }

    @Test fun failedRequestShowsErrorBubble() {
        // With the backend stopped the request fails; the question stays on screen beside an error
        // bubble and send is disabled afterwards.
        backend.stop()
        send("你好")
        waitForText("错误: ")
        compose.onNodeWithText("你好").assertIsDisplayed()
        compose.onNodeWithText("发送").assertIsNotEnabled()
    }
}
