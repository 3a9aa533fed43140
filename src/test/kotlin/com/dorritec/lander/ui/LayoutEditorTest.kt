/*
 * Drives the layouts tab's editor in MainActivity, starting from the shipped default layout, and
 * checks the results through LayoutStore and through the game's current layout file from
 * EmbeddedGame. openLayouts returns the stored document once the editing canvas shows, and the
 * tests use it to pick buttons by position, command and lock state. Edits stay in a draft until
 * 保存并应用 is pressed. Dialogs holding a text field or a scrolling list run with the Compose clock
 * paused: their nodes are read from the latest dialog's window and their semantics actions are
 * called directly, and the clock must go back to automatic once such a dialog closes.
 */
package com.dorritec.lander.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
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
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.dorritec.lander.MainActivity
import com.dorritec.lander.game.EmbeddedGame
import com.dorritec.lander.game.layout.LayoutButton
import com.dorritec.lander.game.layout.LayoutDocument
import com.dorritec.lander.game.layout.LayoutStore
import com.dorritec.lander.net.LauncherApi
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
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
        ctx.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
    }

    @After fun stop() {
        scenario?.close()
        backend.stop()
    }

    /**
     * Matches by a substring of the content description, so both the inline canvas and the
     * full-screen canvas match; the full-screen check narrows the match to a dialog.
     */
    private val canvas = hasContentDescription("操作布局编辑画布", substring = true)

    /** Opens the layouts tab and returns the document its editor shows. */
    private fun openLayouts(): LayoutDocument {
        scenario = ActivityScenario.launch(
            Intent(ctx, MainActivity::class.java).putExtra("username", "player").putExtra("password_hash", LauncherApi.hashPassword("pass123"))
        )
        compose.onNodeWithText("操作").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(canvas).fetchSemanticsNodes().isNotEmpty() }
        return LayoutStore.load(ctx).document
    }

    /**
     * The button list is found by its content description; listed scrolls it to a node showing the
     * id and fails if there is none.
     */
    private fun list() = compose.onNodeWithContentDescription("选择操作按钮")
    private fun listed(id: String) = list().performScrollToNode(hasText(id))
    private fun slider(label: String) = compose.onNodeWithContentDescription(label)
    private fun settingsRow() = compose.onNodeWithContentDescription("设置按钮功能")
    /**
     * The slider value is a fraction: width is compared with pixels after multiplying by the
     * canvas width, and opacity with alpha divided by 255.
     */
    private fun sliderValue(label: String) =
        slider(label).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
    /**
     * Sets the value through the SetProgress action instead of dragging the slider.
     */
    private fun setSlider(label: String, value: Float) =
        slider(label).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    private fun saveAndWait() {
        compose.onNodeWithText("保存并应用").performClick()
        // 放弃 offers to discard unsaved edits, so its vanishing means the save has gone through.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("放弃").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Edges count as inside; coordinates are fractions of the layout, like the button's edges.
     */
    private fun contains(b: LayoutButton, p: Offset) = p.x in b.x1..b.x2 && p.y in b.y1..b.y2

    /**
     * Under Robolectric a dialog with a text field stops letting Compose idle once the field
     * holds text or its list scrolls. Such a dialog is opened and driven frame by frame: its
     * nodes are read straight from its window and their actions run directly.
     */
    private fun openDialog(open: () -> Unit) {
        // Settles pending work first, because once autoAdvance is off nothing settles on its own.
        compose.waitForIdle()
        compose.mainClock.autoAdvance = false
        open()
        frames()
    }

    /**
     * Thirty frames, each followed by idling the main looper, let the dialog compose and lay out
     * while the clock is paused.
     */
    private fun frames() = repeat(30) { compose.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper() }

    /** The open dialog's nodes, merged. */
    private fun dialogNodes(): Sequence<SemanticsNode> {
        // Walks the latest dialog's views depth first to find the Compose root hosted inside it.
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
        fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
        val root = views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is RootForTest } as RootForTest
        return nodes(root.semanticsOwner.rootSemanticsNode)
    }

    /** The open dialog's node that shows or is described by [label]. */
    private fun inDialog(label: String) = dialogNodes().first { n ->
        n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == label } ||
            label in n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }.orEmpty()
    }

    /** Taps [label] in the open dialog, which closes it. */
    private fun tapClosing(label: String) {
        // After the click, frames let the dialog close, and the clock is set back to automatic so
        // later compose waits advance time again.
        inDialog(label).config[SemanticsActions.OnClick].action!!()
        frames()
        compose.mainClock.autoAdvance = true
    }

    private fun enterName(name: String) {
        // The text is set through the field's action and given frames to apply before 确定 confirms
        // it.
        inDialog("布局名称").config[SemanticsActions.SetText].action!!(AnnotatedString(name))
        frames()
        tapClosing("确定")
    }

    /** Scrolls the icon picker to the item [key], then taps [label]. */
    private fun pickIcon(key: String, label: String) {
        // The first node with ScrollToIndex is taken as the icon list, and IndexForKey turns the
        // item key into its index.
        val list = dialogNodes().first { SemanticsActions.ScrollToIndex in it.config }
        list.config[SemanticsActions.ScrollToIndex].action!!(list.config[SemanticsProperties.IndexForKey](key))
        frames()
        tapClosing(label)
    }

    private fun center(b: LayoutButton) = Offset((b.x1 + b.x2) / 2, (b.y1 + b.y2) / 2)

    @Test fun selectsMovesResizesSetsSizesUndoesAndApplies() {
        val doc = openLayouts()
        // The current layout: every button of the shipped default is listed.
        doc.buttons.forEach { listed(it.id) }
        val node = compose.onNode(canvas).fetchSemanticsNode()
        // The canvas size in pixels turns the layout's fractional coordinates into touch
        // positions.
        val w = node.size.width.toFloat(); val h = node.size.height.toFloat()
        // A button drawn over an earlier one: a press on their shared area must pick the top one.
        val topIndex = doc.buttons.indices.filter { i ->
            val b = doc.buttons[i]
            !locked(b) && b.command.isNotBlank() && b.x2 - b.x1 < 0.5f && b.y2 - b.y1 < 0.5f &&
                doc.buttons.take(i).any { contains(it, center(b)) }
        }.maxBy { doc.buttons[it].run { (x2 - x1) * (y2 - y1) } }
        val top = doc.buttons[topIndex]
        // The first earlier button under the chosen button's centre; it must not move.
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
        // The settings row shows the top button's command, which proves the top button was the one
        // selected.
        settingsRow().assert(hasText(top.command))
        saveAndWait()
        val moved = LayoutStore.load(ctx).document.buttons.first { it.id == top.id }
        // At least 60 percent of the drag must arrive: a 60 px drag must move the button more than
        // 36 px.
        assertTrue("moved ${moved.x1 - top.x1}", abs(moved.x1 - top.x1) * w > abs(dx) * 0.6f)
        assertTrue(abs(moved.y1 - top.y1) * h > abs(dy) * 0.6f)
        LayoutStore.load(ctx).document.buttons.first { it.id == under.id }.let {
            assertEquals(under.x1, it.x1, 1e-4f); assertEquals(under.y1, it.y1, 1e-4f)
        }
        // Saving also rewrites the game's current layout file.
        assertNotEquals(before, EmbeddedGame.currentLayout(ctx).readText())

        // The handle inside the selected button's bottom-right corner resizes it.
        val widthBefore = sliderValue("宽度")
        // Grows the button when its right edge is left of 0.7 and otherwise shrinks it by 45 px,
        // so the handle stays on the canvas.
        val grow = if (moved.x2 < 0.7f) 60f else -45f
        compose.onNode(canvas).performTouchInput {
            // 5 px in from the bottom-right corner, where the resize handle sits.
            down(Offset(moved.x2 * w - 5f, moved.y2 * h - 5f))
            repeat(3) { moveBy(Offset(grow / 3, 0f)) }
            up()
        }
        // Half of the drag must show in the width: 60 px of drag must change it by more than 30
        // px.
        assertTrue(abs(sliderValue("宽度") - widthBefore) * w > abs(grow) * 0.5f)

        setSlider("宽度", 0.1f)
        setSlider("高度", 0.12f)
        setSlider("不透明度", 0.5f)
        // Undo reverts only the last step, the opacity change, back to the loaded alpha divided by
        // 255; redo then restores 0.5.
        compose.onNodeWithContentDescription("撤销布局调整").performClick()
        assertEquals(moved.alpha / 255f, sliderValue("不透明度"), 0.01f)
        compose.onNodeWithContentDescription("重做布局调整").performClick()
        assertEquals(0.5f, sliderValue("不透明度"), 0.01f)

        // Full screen: the canvas gets the whole screen at the layout's ratio, in landscape.
        var orientation = 0
        // Records the requested orientation so that it can be compared after leaving full screen.
        scenario!!.onActivity { orientation = it.requestedOrientation }
        compose.onNodeWithText("全屏编辑").performClick()
        // The full-screen canvas is the one inside a dialog.
        val full = compose.onNode(canvas and hasAnyAncestor(isDialog())).fetchSemanticsNode().size
        assertTrue(full.height > 0)
        // Width divided by height must be within 0.05 of the document's aspect ratio.
        assertEquals(doc.aspectRatio, full.width.toFloat() / full.height, 0.05f)
        compose.onNodeWithContentDescription("完成全屏布局编辑").performClick()
        compose.waitForIdle()
        scenario!!.onActivity { assertEquals(orientation, it.requestedOrientation) }

        saveAndWait()
        val saved = LayoutStore.load(ctx).document.buttons.first { it.id == top.id }
        // The width of 0.1 set before undo and redo is kept.
        assertEquals(0.1f, saved.x2 - saved.x1, 0.001f)
        // A textured button with a fixed aspect keeps it: its height follows from its width.
        assertEquals(if (saved.aspect != 0f) 0.1f * doc.aspectRatio * saved.aspect else 0.12f, saved.y2 - saved.y1, 0.001f)
        // Opacity 0.5 is stored as 0.5 times 255 = 127.5, which becomes alpha 128.
        assertEquals(128, saved.alpha)
    }

    @Test fun addsEditsCommandDeletesAndApplies() {
        val doc = openLayouts()
        // The action's command does not start with an underscore and is on no default button, so
        // the new button can be found by its command.
        val action = layoutActions.first { a -> !a.command.startsWith("_") && doc.buttons.none { it.command == a.command } }
        compose.onNodeWithContentDescription("添加操作按钮").performClick()
        // The add dialog's list is scrolled to the action's title, and that title inside the
        // dialog is then clicked.
        compose.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(action.title))
        compose.onNode(hasText(action.title) and hasAnyAncestor(isDialog())).performClick()
        // The added button is selected, so the settings row shows its command.
        settingsRow().assert(hasText(action.command))

        // An invalid command is refused with its message; a valid one is applied.
        settingsRow().performClick()
        compose.onNodeWithText("自定义命令").performClick()
        val field = compose.onNodeWithContentDescription("按钮命令输入框")
        // A trailing backslash is refused: the message shows and the apply button is disabled.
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
        // The deleted id appears on no node after deletion.
        assertTrue(compose.onAllNodesWithText(gone.id).fetchSemanticsNodes().isEmpty())

        saveAndWait()
        val saved = LayoutStore.load(ctx).document
        assertTrue(saved.buttons.none { it.id == gone.id })
        // Changing the command keeps the texture that came with the action.
        assertEquals(action.texture, saved.buttons.first { it.command == "say hello" }.texture)
        assertTrue(EmbeddedGame.currentLayout(ctx).readText().contains("say hello"))
    }

    @Test fun changesIconsBuiltInAndImported() {
        val doc = openLayouts()
        // Two unlocked buttons with a command and no jump texture, so choosing the jump icon is a
        // real change; the destructuring fails if fewer than two match.
        val (first, second) = doc.buttons.filter { !locked(it) && it.command.isNotBlank() && "jump" !in it.texture }
        // A built-in icon (rows of four are keyed by their first icon).
        listed(first.id)
        compose.onNodeWithText(first.id).performClick()
        openDialog { compose.onNodeWithText("按钮图标").performClick() }
        // The row key scrolls the picker to the row that starts with the jump icon, and its label
        // jump.tga is then tapped.
        pickIcon("builtin:touch_default/jump.tga", "jump.tga")

        // An imported picture: the picker hands over to the system's file chooser.
        val picture = File(ctx.cacheDir, "picked.png").apply {
            val image = BufferedImage(600, 300, BufferedImage.TYPE_INT_ARGB)
            image.createGraphics().run { color = java.awt.Color.RED; fillRect(0, 0, 600, 300); dispose() }
            ImageIO.write(image, "png", this)
        }
        listed(second.id)
        compose.onNodeWithText(second.id).performClick()
        openDialog { compose.onNodeWithText("按钮图标").performClick() }
        pickIcon("custom-import", "这些都不是，我要自定义")
        // The picker's result is delivered by hand, as a file URI pointing to the picture.
        scenario!!.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // Polls up to 200 times, 50 ms apart, for the toast that confirms the icon was changed.
        repeat(200) { if (ShadowToast.getTextOfLatestToast() != "图标已更换。") { Thread.sleep(50); ShadowLooper.idleMainLooper() } }

        saveAndWait()
        val saved = LayoutStore.load(ctx).document.buttons
        assertEquals("touch_default/jump.tga", saved.first { it.id == first.id }.texture)
        val imported = saved.first { it.id == second.id }.texture
        // An imported icon is named with 64 lowercase hex characters under touch/dorritec.
        assertTrue(imported, imported.matches(Regex("touch/dorritec/[0-9a-f]{64}\\.png")))
        // Stored where the game looks for it, shrunk to 512 px at most.
        val stored = File(ctx.filesDir, "cs16-userdata/cstrike/$imported")
        // The 600 px wide picture is stored 512 px wide.
        assertEquals(512, ImageIO.read(stored).width)
        // Only the icon path without its .png suffix is searched for in the game's layout file.
        assertTrue(EmbeddedGame.currentLayout(ctx).readText().contains(imported.removeSuffix(".png")))
    }

    @Test fun localLayoutsSaveAsLoadRenameDeleteAndKeepTheBuiltIn() {
        val doc = openLayouts()
        // Save the draft without one button as a local layout.
        val gone = doc.buttons.first { !locked(it) }
        listed(gone.id)
        compose.onNodeWithText(gone.id).performClick()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("布局库").performClick()
        // The save-as dialog holds a text field, so it is opened frame by frame.
        openDialog { compose.onNodeWithText("另存为本机布局").performClick() }
        enterName("测试布局")
        // The new local layout appears in the library.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("测试布局").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("更多操作：测试布局").performClick()
        openDialog { compose.onNodeWithText("重命名").performClick() }
        enterName("改名布局")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("改名布局").fetchSemanticsNodes().isNotEmpty() }
        // The old name no longer appears after the rename.
        assertTrue(compose.onAllNodesWithText("测试布局").fetchSemanticsNodes().isEmpty())

        // Back in the editor the draft is discarded, then the saved layout is loaded into it.
        compose.onNodeWithText("编辑").performClick()
        // Discarding the draft brings the deleted button back into the list.
        compose.onNodeWithText("放弃").performClick()
        listed(gone.id)
        compose.onNodeWithText("布局库").performClick()
        compose.onNodeWithText("改名布局").performClick()
        // 载入 loads the saved layout, which lacks the deleted button, into the draft.
        compose.onNodeWithText("载入").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(canvas).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText(gone.id).fetchSemanticsNodes().isEmpty())
        // Loading is an undoable edit of the draft.
        compose.onNodeWithContentDescription("撤销布局调整").performClick()
        // Undo brings back the draft from before the load, with the button listed again.
        listed(gone.id)

        // The built-in default offers no rename or delete, and the store refuses both.
        compose.onNodeWithText("布局库").performClick()
        compose.onNodeWithText("经典默认布局").assertExists()
        // The built-in entry has no more-actions menu.
        assertTrue(compose.onAllNodes(hasContentDescription("更多操作：经典默认布局")).fetchSemanticsNodes().isEmpty())
        val builtIn = LayoutStore.load(ctx).locals.first { it.builtIn }.id
        // LayoutStore itself refuses to rename or delete the built-in layout, throwing
        // IOException.
        assertThrows(IOException::class.java) { LayoutStore.renameLocal(ctx, builtIn, "x") }
        assertThrows(IOException::class.java) { LayoutStore.deleteLocal(ctx, builtIn) }

        compose.onNodeWithContentDescription("更多操作：改名布局").performClick()
        compose.onNodeWithText("删除").performClick()
        // The confirmation dialog has its own 删除 button, found by its dialog ancestor.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("改名布局").fetchSemanticsNodes().isEmpty() }
        // Only the built-in local layout is left.
        assertEquals(listOf(builtIn), LayoutStore.load(ctx).locals.map { it.id })
    }
}
