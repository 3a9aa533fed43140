package com.dorritec.lander.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.dorritec.lander.MainActivity
import com.dorritec.lander.game.EmbeddedGame
import com.dorritec.lander.game.layout.LayoutButton
import com.dorritec.lander.game.layout.LayoutDocument
import com.dorritec.lander.game.layout.LayoutStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Properties
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.BackendStandIn

/** The layouts tab's editor and local layouts, driven through MainActivity on the shipped default layout. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h800dp")
class LayoutEditorTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStandIn
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        // A touch user: dialogs then do not hand initial focus to their first field.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        backend = BackendStandIn.start()
        ctx.getSharedPreferences("launcher_backend", 0).edit().putString("base_url", backend.baseUrl).commit()
    }

    @After fun stop() {
        scenario?.close()
        backend.stop()
    }

    private val canvas = hasContentDescription("操作布局编辑画布", substring = true)

    /** Opens the layouts tab and returns the document its editor shows. */
    private fun openLayouts(): LayoutDocument {
        scenario = ActivityScenario.launch(
            Intent(ctx, MainActivity::class.java).putExtra("username", "player").putExtra("password", "pass123")
        )
        compose.onNodeWithText("操作").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(canvas).fetchSemanticsNodes().isNotEmpty() }
        return LayoutStore.load(ctx).document
    }

    private fun list() = compose.onNodeWithContentDescription("选择操作按钮")
    private fun listed(id: String) = list().performScrollToNode(hasText(id))
    private fun slider(label: String) = compose.onNodeWithContentDescription(label)
    private fun settingsRow() = compose.onNodeWithContentDescription("设置按钮功能")
    private fun sliderValue(label: String) =
        slider(label).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
    private fun setSlider(label: String, value: Float) =
        slider(label).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    private fun saveAndWait() {
        compose.onNodeWithText("保存并应用").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("放弃").fetchSemanticsNodes().isEmpty() }
    }

    private fun contains(b: LayoutButton, p: Offset) = p.x in b.x1..b.x2 && p.y in b.y1..b.y2
    private fun center(b: LayoutButton) = Offset((b.x1 + b.x2) / 2, (b.y1 + b.y2) / 2)

    @Test fun selectsMovesResizesSetsSizesUndoesAndApplies() {
        val doc = openLayouts()
        // The current layout: every button of the shipped default is listed.
        doc.buttons.forEach { listed(it.id) }
        val node = compose.onNode(canvas).fetchSemanticsNode()
        val w = node.size.width.toFloat(); val h = node.size.height.toFloat()
        // A button drawn over an earlier one: a press on their shared area must pick the top one.
        val topIndex = doc.buttons.indices.filter { i ->
            val b = doc.buttons[i]
            !locked(b) && b.command.isNotBlank() && b.x2 - b.x1 < 0.5f && b.y2 - b.y1 < 0.5f &&
                doc.buttons.take(i).any { contains(it, center(b)) }
        }.maxBy { doc.buttons[it].run { (x2 - x1) * (y2 - y1) } }
        val top = doc.buttons[topIndex]
        val under = doc.buttons.take(topIndex).first { contains(it, center(top)) }
        val before = EmbeddedGame.currentLayout(ctx).readText()

        // Drag in five steps toward the middle: every step counts, not only the first.
        val dx = if (center(top).x > 0.5f) -60f else 60f
        val dy = if (center(top).y > 0.5f) -40f else 40f
        compose.onNode(canvas).performTouchInput {
            down(Offset(center(top).x * w, center(top).y * h))
            repeat(5) { moveBy(Offset(dx / 5, dy / 5)) }
            up()
        }
        settingsRow().assert(hasText(top.command))
        saveAndWait()
        val moved = LayoutStore.load(ctx).document.buttons.first { it.id == top.id }
        assertTrue("moved ${moved.x1 - top.x1}", abs(moved.x1 - top.x1) * w > abs(dx) * 0.6f)
        assertTrue(abs(moved.y1 - top.y1) * h > abs(dy) * 0.6f)
        LayoutStore.load(ctx).document.buttons.first { it.id == under.id }.let {
            assertEquals(under.x1, it.x1, 1e-4f); assertEquals(under.y1, it.y1, 1e-4f)
        }
        assertNotEquals(before, EmbeddedGame.currentLayout(ctx).readText())

        // The handle inside the selected button's bottom-right corner resizes it.
        val widthBefore = sliderValue("宽度")
        val grow = if (moved.x2 < 0.7f) 60f else -45f
        compose.onNode(canvas).performTouchInput {
            down(Offset(moved.x2 * w - 5f, moved.y2 * h - 5f))
            repeat(3) { moveBy(Offset(grow / 3, 0f)) }
            up()
        }
        assertTrue(abs(sliderValue("宽度") - widthBefore) * w > abs(grow) * 0.5f)

        setSlider("宽度", 0.1f)
        setSlider("高度", 0.12f)
        setSlider("不透明度", 0.5f)
        compose.onNodeWithContentDescription("撤销布局调整").performClick()
        assertEquals(moved.alpha / 255f, sliderValue("不透明度"), 0.01f)
        compose.onNodeWithContentDescription("重做布局调整").performClick()
        assertEquals(0.5f, sliderValue("不透明度"), 0.01f)

        // Full screen: the canvas gets the whole screen at the layout's ratio, in landscape.
        var orientation = 0
        scenario!!.onActivity { orientation = it.requestedOrientation }
        compose.onNodeWithText("全屏编辑").performClick()
        val full = compose.onNode(canvas and hasAnyAncestor(isDialog())).fetchSemanticsNode().size
        assertTrue(full.height > 0)
        assertEquals(doc.aspectRatio, full.width.toFloat() / full.height, 0.05f)
        compose.onNodeWithContentDescription("完成全屏布局编辑").performClick()
        compose.waitForIdle()
        scenario!!.onActivity { assertEquals(orientation, it.requestedOrientation) }

        saveAndWait()
        val saved = LayoutStore.load(ctx).document.buttons.first { it.id == top.id }
        assertEquals(0.1f, saved.x2 - saved.x1, 0.001f)
        // A textured button with a fixed aspect keeps it: its height follows from its width.
        assertEquals(if (saved.aspect != 0f) 0.1f * doc.aspectRatio * saved.aspect else 0.12f, saved.y2 - saved.y1, 0.001f)
        assertEquals(128, saved.alpha)
    }

    @Test fun addsEditsCommandDeletesAndApplies() {
        val doc = openLayouts()
        val action = layoutActions.first { a -> !a.command.startsWith("_") && doc.buttons.none { it.command == a.command } }
        compose.onNodeWithContentDescription("添加操作按钮").performClick()
        compose.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(action.title))
        compose.onNode(hasText(action.title) and hasAnyAncestor(isDialog())).performClick()
        settingsRow().assert(hasText(action.command))

        // An invalid command is refused with its message; a valid one is applied.
        settingsRow().performClick()
        compose.onNodeWithText("自定义命令").performClick()
        val field = compose.onNodeWithContentDescription("按钮命令输入框")
        field.performTextReplacement("say hi\\")
        compose.onNodeWithText("布局包含无法安全保存的字符。").assertExists()
        compose.onNodeWithText("应用到按钮").assertIsNotEnabled()
        field.performImeAction()
        field.performTextReplacement("say hello")
        compose.onNodeWithText("应用到按钮").performClick()
        settingsRow().assert(hasText("say hello"))

        // Delete a button of the default layout.
        val gone = doc.buttons.first { !locked(it) }
        listed(gone.id)
        compose.onNodeWithText(gone.id).performClick()
        compose.onNodeWithText("删除").performClick()
        assertTrue(compose.onAllNodesWithText(gone.id).fetchSemanticsNodes().isEmpty())

        saveAndWait()
        val saved = LayoutStore.load(ctx).document
        assertTrue(saved.buttons.none { it.id == gone.id })
        assertEquals(action.texture, saved.buttons.first { it.command == "say hello" }.texture)
        assertTrue(EmbeddedGame.currentLayout(ctx).readText().contains("say hello"))
    }

    @Test fun localLayoutsLoadDeleteAndKeepTheBuiltIn() {
        // A saved local layout without one button (the store's save-as); the name dialogs' text
        // fields never let Compose idle under Robolectric, so saving and renaming go through the store.
        val stored = LayoutStore.load(ctx).document
        val gone = stored.buttons.first { !locked(it) }
        LayoutStore.saveLocal(ctx, "测试布局", stored.copy(buttons = stored.buttons - gone))
        openLayouts()

        compose.onNodeWithText("布局库").performClick()
        compose.onNodeWithText("测试布局").performClick()
        compose.onNodeWithText("载入").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(canvas).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText(gone.id).fetchSemanticsNodes().isEmpty())
        // Loading is an undoable edit of the draft.
        compose.onNodeWithContentDescription("撤销布局调整").performClick()
        listed(gone.id)

        // The built-in default offers no rename or delete, and the store refuses both.
        compose.onNodeWithText("布局库").performClick()
        compose.onNodeWithText("经典默认布局").assertExists()
        assertTrue(compose.onAllNodes(hasContentDescription("更多操作：经典默认布局")).fetchSemanticsNodes().isEmpty())
        val builtIn = LayoutStore.load(ctx).locals.first { it.builtIn }.id
        assertThrows(IOException::class.java) { LayoutStore.renameLocal(ctx, builtIn, "x") }
        assertThrows(IOException::class.java) { LayoutStore.deleteLocal(ctx, builtIn) }

        compose.onNodeWithContentDescription("更多操作：测试布局").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("测试布局").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(builtIn), LayoutStore.load(ctx).locals.map { it.id })
    }
}
