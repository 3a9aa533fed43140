/*
 * Tests the cloud layout library in MainActivity's layouts tab against BackendStandIn: listing
 * with retry and paging, market search, previews and their error messages, submitting for review,
 * deleting, and uploading the current layout. Tests seed layouts straight through
 * LauncherApi.postJson, launch the activity as player, open the tab and then the library, and
 * check both the screen and the server, the latter through serverItem. waitFor polls the semantics
 * tree for up to 20 seconds, toasts are read through ShadowToast, and the tall screen qualifier
 * lets long lists be composed so rows are found without scrolling.
 */
package com.dorritec.lander.ui

import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorritec.lander.MainActivity
import com.dorritec.lander.game.EmbeddedGame
import com.dorritec.lander.game.layout.LayoutBundle
import com.dorritec.lander.net.LauncherApi
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn

/**
 * The cloud layouts through MainActivity's layouts tab ("操作" -> "布局库") against the backend
 * stand-in, signed in as its seeded "player" (own: 我的布局 unpublished, 被拒布局 rejected; market:
 * maker's 经典布局 and 狙击布局).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h2400dp")
class CloudLayoutsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: BackendStandIn
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the instance is built on first use, after start has stored the backend address.
     */
    private val api by lazy { LauncherApi(ctx, "player", "pass123") }

    @Before fun start() {
        backend = BackendStandIn.start()
        backend.newestVersionCode = 0
        pointAt(backend.baseUrl)
    }

    /**
     * Kept so stop can close the launched activity; it stays null in a test that never launches.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        backend.stop()
    }

    private fun pointAt(url: String) =
        ctx.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", url).commit()

    /**
     * Launches signed in as player, switches to the 操作 tab and waits until its 布局库 entry shows.
     */
    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(ctx, MainActivity::class.java).putExtra("username", "player").putExtra("password_hash", LauncherApi.hashPassword("pass123"))
    ).also {
        scenario = it
        compose.onNodeWithText("操作").performClick()
        waitFor("布局库")
    }

    private fun openLibrary() {
        compose.onNodeWithText("布局库").performClick()
        // The built-in 经典默认布局 row showing means the library has loaded.
        waitFor("经典默认布局")
    }

    private fun waitFor(text: String, gone: Boolean = false) = compose.waitUntil(20_000) {
        // With gone set, the wait ends once no node shows the text any more.
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() != gone
    }

    /** Waits for the library row (or text) [text]; the tall screen shows the whole list. */
    private fun row(text: String): SemanticsNodeInteraction {
        waitFor(text)
        return compose.onNodeWithText(text)
    }

    /**
     * Posts a layout straight to the upload endpoint, with the content Base64 encoded without line
     * breaks; the test fails right there unless the reply's ok is true.
     */
    private fun upload(name: String, content: ByteArray) = assertTrue(
        api.postJson("/API/v2/LayoutUpload.ashx",
            JSONObject().put("name", name).put("desc", "").put("content", Base64.encodeToString(content, Base64.NO_WRAP)), 5_000)
            .getBoolean("ok"))

    private fun serverItem(name: String): JSONObject {
        // A page size of 100 returns all of player's own layouts at once, so the lookup by name
        // cannot miss one on a later page.
        val items = api.postJson("/API/v2/LayoutList.ashx", JSONObject().put("scope", "mine").put("pageSize", 100), 5_000)
            .getJSONObject("data").getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("layoutName") == name }
    }

    @Test fun listsRetrySecondPageAndSearch() {
        // Twenty uploads, each a single valid touch_addbutton line.
        repeat(20) { upload("批量布局$it", "touch_addbutton \"b\" \"touch_default/use.tga\" \"+use\" 0.1 0.1 0.2 0.2 255 255 255 255 0 1.0\n".toByteArray()) }
        pointAt("http://127.0.0.1:9") // nothing listens: the first load fails
        launch()
        openLibrary()
        row("重试加载")
        // The failed first load shows a message containing 更新失败 next to the retry button.
        compose.onNodeWithText("更新失败", substring = true).assertExists()
        pointAt(backend.baseUrl)
        compose.onNodeWithText("重试加载").performClick()
        // Page 1 holds the 20 newest uploads; the seeded ones come with page 2 at the list's end.
        row("批量布局19")
        // Fresh uploads are marked 未发布.
        assertTrue(compose.onAllNodesWithText("未发布").fetchSemanticsNodes().isNotEmpty())
        // Reaching the list's end loads page 2, which brings the seeded ones (被拒布局 has id 5).
        val list = compose.onNode(hasScrollToKeyAction())
        // Scrolling to the list's last item, keyed "more", starts loading page 2; the key cloud-5
        // exists only once that page has arrived, so that scroll is retried until it succeeds.
        list.performScrollToKey("more")
        compose.waitUntil(20_000) { runCatching { list.performScrollToKey("cloud-5") }.isSuccess }
        row("被拒布局")
        row("未通过")

        // Scrolls back to the top so the scope tabs are on screen again.
        list.performScrollToKey("tabs")
        compose.onNodeWithText("布局市场").performClick()
        row("狙击布局"); row("经典布局")
        // Both market layouts show their author maker.
        assertEquals(2, compose.onAllNodesWithText("作者 maker").fetchSemanticsNodes().size)
        compose.onNodeWithText("搜索布局名称、简介或作者").performTextInput("狙击")
        // 经典布局 vanishing shows that the search query was applied to the list.
        waitFor("经典布局", gone = true)
        row("狙击布局")
    }

    @Test fun detailPreviewFullScreenAndDownload() {
        // A 16 by 16 transparent PNG whose LayoutBundle.sha256 hash names its path
        // touch/dorritec/<hash>.png in the layout text.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        val hash = LayoutBundle.sha256(png)
        // LayoutBundle.write packs the cfg text together with the image keyed by its hash, and the
        // result is uploaded as the layout content.
        upload("图标布局", LayoutBundle.write(("touch_addbutton \"icon\" \"touch/dorritec/$hash.png\" \"+jump\" 0.1 0.1 0.3 0.3 255 255 255 255 0 1.0\n" +
            "touch_addbutton \"hid\" \"touch_default/use.tga\" \"+use\" 0.5 0.5 0.6 0.6 255 255 255 255 1 1.0\n").toByteArray(),
            mapOf(hash to png)))
        launch()
        openLibrary()

        // A market layout of another player: preview, but neither submit nor delete.
        compose.onNodeWithText("布局市场").performClick()
        row("经典布局").performClick()
        waitFor("全屏预览")
        // Another author's layout offers neither owner action.
        compose.onNodeWithText("提交审核").assertDoesNotExist()
        compose.onNodeWithText("删除").assertDoesNotExist()
        compose.onNodeWithText("关闭").performClick()

        // The own bundle: preview, full screen with the hidden-button switch, then download and use.
        compose.onNodeWithText("我的布局").performClick()
        row("图标布局").performClick()
        waitFor("全屏预览")
        compose.onNodeWithText("全屏预览").performClick()
        compose.onNodeWithContentDescription("全屏预览布局").assertExists()
        // The hidden-button switch is the only toggleable node here; it starts off and turns on
        // after one tap.
        compose.onNode(isToggleable()).assertIsOff().performClick()
        compose.onNode(isToggleable()).assertIsOn()
        compose.onAllNodesWithText("关闭").fetchSemanticsNodes().size.let { assertTrue(it >= 2) }
        // Two 关闭 nodes exist now; the last one in the tree is the one clicked to leave full screen
        // before the detail's download button is used.
        compose.onAllNodesWithText("关闭").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.onNodeWithText("下载并使用").performClick()
        // The confirmation text vanishing means the download has finished and its dialog closed.
        waitFor("将替换当前操作布局，下次进入游戏生效", gone = true)
        assertEquals("已应用「图标布局」，下次进入游戏生效", ShadowToast.getTextOfLatestToast())
        // The applied layout refers to the image, and the image's bytes are stored unchanged under
        // cstrike/touch/dorritec.
        assertTrue(EmbeddedGame.currentLayout(ctx).readText().contains("touch/dorritec/$hash.png"))
        assertTrue(File(ctx.filesDir, "cs16-userdata/cstrike/touch/dorritec/$hash.png").readBytes().contentEquals(png))
    }

    @Test fun brokenLayoutPreviewShowsItsFault() {
        // The first upload stops after the texture argument, and the second has the word left
        // where a number goes; each preview must show its own message.
        upload("缺参布局", "touch_addbutton \"b\" \"touch_default/use.tga\"\n".toByteArray())
        upload("错数布局", "touch_addbutton \"b\" \"touch_default/use.tga\" \"+use\" left 0.1 0.2 0.2\n".toByteArray())
        launch()
        openLibrary()
        for ((name, fault) in listOf("缺参布局" to "布局指令参数不完整。", "错数布局" to "布局包含无效数值。")) {
            row(name).performClick()
            waitFor(fault)
            compose.onNodeWithText("关闭").performClick()
        }
    }

    @Test fun ownerSubmitsForReviewAndDeletesAfterConfirmation() {
        upload("草稿布局", "touch_addbutton \"b\" \"touch_default/use.tga\" \"+use\" 0.1 0.1 0.2 0.2 255 255 255 255 0 1.0\n".toByteArray())
        launch()
        openLibrary()
        // A fresh upload is not pending until it is submitted.
        assertFalse(serverItem("草稿布局").getBoolean("pending"))
        row("草稿布局").performClick()
        compose.onNodeWithText("提交审核").performClick()
        // The submit button vanishing means the submission has finished.
        waitFor("提交审核", gone = true)
        assertEquals("已提交发布，审核通过后其他玩家可见", ShadowToast.getTextOfLatestToast())
        assertTrue(serverItem("草稿布局").getBoolean("pending"))

        // A rejected layout offers delete only; delete asks first, and cancel keeps it.
        row("被拒布局").performClick()
        waitFor("删除")
        compose.onNodeWithText("提交审核").assertDoesNotExist()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确定删除「被拒布局」吗？").assertExists()
        // Cancelling the confirmation keeps the layout, so delete is pressed again and then
        // confirmed.
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确定").performClick()
        waitFor("被拒布局", gone = true)
        assertEquals("布局已删除", ShadowToast.getTextOfLatestToast())
    }

    @Test fun uploadAsksToSaveUnsavedEditsFirst() {
        launch()
        // Adding a button leaves unsaved edits, which shows as the 放弃 button.
        compose.onNodeWithContentDescription("添加操作按钮").performClick()
        // Several nodes may show _look, so the last one is clicked to add that action.
        compose.onAllNodesWithText("_look").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitFor("放弃")
        openLibrary()
        row("上传当前布局").performClick()
        // With unsaved edits, upload first asks whether to save; cancelling does not open the
        // upload form.
        compose.onNodeWithText("先保存当前布局？").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("布局名称").assertDoesNotExist()
    }

    @Test fun uploadsCurrentLayoutWithNameAndDescription() {
        launch()
        openLibrary()
        // Under Robolectric this dialog never idles once a field's label floats (text or focus):
        // it opens frame by frame, its nodes are fetched while idle and their actions run directly.
        compose.mainClock.autoAdvance = false
        row("上传当前布局").performClick()
        repeat(30) { compose.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper() }
        // The clock goes back to automatic after the frames so that later waits advance time
        // normally; the nodes are fetched at once, while the dialog is idle.
        compose.mainClock.autoAdvance = true
        val (name, desc) = listOf("布局名称", "简介（可选）").map { compose.onNodeWithText(it).fetchSemanticsNode() }
        // The button starts disabled because the name is empty, and its node is kept so its
        // OnClick can be called directly later.
        val send = compose.onNodeWithText("上传").assertIsNotEnabled().fetchSemanticsNode() // an empty name is refused
        // The name has spaces around it; finding the row and the server entry by the bare name
        // shows that they were trimmed.
        name.config[SemanticsActions.SetText].action!!(AnnotatedString("  新上传布局 "))
        desc.config[SemanticsActions.SetText].action!!(AnnotatedString("我的简介"))
        send.config[SemanticsActions.OnClick].action!!()
        val done = "上传成功，可在“我的布局”中发布到布局市场"
        // Polls up to 200 times, 50 ms apart, idling the looper each time, until the success toast
        // shows; the checks that follow confirm the result.
        repeat(200) { if (ShadowToast.getTextOfLatestToast() != done) { Thread.sleep(50); ShadowLooper.idleMainLooper() } }
        waitFor("上传布局", gone = true)
        row("新上传布局")
        // The description reaches the server unchanged.
        assertEquals("我的简介", serverItem("新上传布局").getString("layoutDesc"))
    }
}
