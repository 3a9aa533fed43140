/*
 * Drives the settings tab of MainActivity under Robolectric with LinuxHostShadow, against a
 * BackendStandIn whose base URL is stored in the app's preferences before launch. The fields to
 * edit come from the schema GameSettings returns, and their cvar bindings are read straight from
 * the game-settings.json asset. editAll changes one toggle, one number and one choice through the
 * UI and returns the values expected to be saved. Each test then discards, saves, or tries to save
 * while a game process is listed, and checks the result through GameSettings.load, the override
 * cfg file and the Compose tree.
 */
package com.dorritec.lander.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorritec.lander.MainActivity
import com.dorritec.lander.game.LinuxHostShadow
import com.dorritec.lander.game.settings.GameSettings
import com.dorritec.lander.game.settings.SettingField
import com.dorritec.lander.net.LauncherApi
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn

/** The settings tab, driven through MainActivity on the shipped settings schema. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [LinuxHostShadow::class])
class SettingsTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStandIn
    /**
     * Null until openSettings runs, so stop closes an activity only when one was launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // One field of each kind from the shipped schema; the toggle is one whose value is its own cvar.
    private val fields by lazy { GameSettings.schema(ctx).fields }
    /**
     * Maps each field id to (transform, cvar); a field without "transform" counts as "direct", so
     * {"id":"a","cvar":"b"} gives "a" to ("direct" to "b").
     */
    private val bindings by lazy {
        JSONObject(ctx.assets.open("game-settings.json").bufferedReader().readText()).getJSONArray("fields").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.associate { it.getString("id") to (it.optString("transform", "direct") to it.getString("cvar")) }
        }
    }
    /**
     * With the direct transform the test expects the saved value and the cfg line to hold the same
     * "0" or "1"; first throws, failing the test, if the schema has no such toggle.
     */
    private val toggle by lazy { fields.first { it.type == "toggle" && bindings.getValue(it.id).first == "direct" } }
    /**
     * Both bounds are needed because editAll dereferences min and max with !!.
     */
    private val number by lazy { fields.first { it.type == "number" && it.min != null && it.max != null } }
    /**
     * More than one option ensures there is one whose value differs from the current one.
     */
    private val choice by lazy { fields.first { it.type == "choice" && it.options.size > 1 } }

    @Before fun start() {
        backend = BackendStandIn.start()
        ctx.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
    }

    @After fun stop() {
        scenario?.close()
        backend.stop()
    }

    private fun openSettings() {
        scenario = ActivityScenario.launch(
            Intent(ctx, MainActivity::class.java).putExtra("username", "player").putExtra("password_hash", LauncherApi.hashPassword("pass123"))
        )
        compose.onNodeWithText("设置").performClick()
        val first = GameSettings.schema(ctx).categories.first().title
        // The tab counts as loaded once the scrollable list contains the first category's title;
        // the wait gives up after 30 000 ms.
        compose.waitUntil(30_000) { compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(first))).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Scrolls the single scrollable list to the title, then takes the clickable or toggleable node
     * bearing it, which is the row rather than a bare label; onNode fails unless exactly one node
     * matches.
     */
    private fun row(field: SettingField) = compose.onNode(hasScrollAction()).run {
        performScrollToNode(hasText(field.title))
        compose.onNode(hasText(field.title) and (hasClickAction() or isToggleable()))
    }

    /** Switches the toggle, sets the number (refused outside its range) and picks another choice. */
    private fun editAll(): Triple<String, String, String> {
        val start = GameSettings.load(ctx).values
        // The value one click should lead to: "1" becomes "0", and anything else, a missing value
        // included, becomes "1".
        val toggled = if (start[toggle.id] == "1") "0" else "1"
        row(toggle).performClick()
        if (toggled == "1") row(toggle).assertIsOn() else row(toggle).assertIsOff()

        row(number).performClick()
        compose.onNodeWithText("范围 ${formatNumber(number.min!!)} – ${formatNumber(number.max!!)}").assertExists()
        // One above the maximum, such as 101 for a range of 0 to 100, must leave "确定" disabled.
        compose.onNode(hasSetTextAction()).performTextReplacement(formatNumber(number.max!! + 1))
        compose.onNodeWithText("确定").assertIsNotEnabled()
        val current = start.getValue(number.id).toDouble()
        // Always the bound that differs from the current value when min and max differ: for a
        // range of 1 to 10, a current 10 gives 1 and a current 5 gives 10.
        val newNumber = formatNumber(if (current == number.max) number.min!! else number.max!!)
        compose.onNode(hasSetTextAction()).performTextReplacement(newNumber)
        compose.onNodeWithText("确定").performClick()
        row(number).assert(hasText(newNumber))

        val picked = choice.options.first { it.value != start[choice.id] }
        row(choice).performClick()
        // Matching only under a dialog picks the option in the picker, not a same-titled node in
        // the list behind it.
        compose.onNode(hasText(picked.title) and hasAnyAncestor(isDialog())).performClick()
        row(choice).assert(hasText(picked.title))
        // The choice is returned by value, not title, because GameSettings.load and the cfg file
        // hold values.
        return Triple(toggled, newNumber, picked.value)
    }

    @Test fun showsCategoriesEditsEachKindAndDiscards() {
        val before = GameSettings.load(ctx)
        openSettings()
        // Every category label and every field title is reachable in the list.
        before.schema.categories.forEach { compose.onNode(hasScrollAction()).performScrollToNode(hasText(it.title)) }
        fields.forEach { compose.onNode(hasScrollAction()).performScrollToNode(hasText(it.title)) }

        editAll()
        compose.onNodeWithText("放弃修改").performClick()
        compose.waitForIdle()
        // After discarding, each row shows its value from before the edits again.
        if (before.values[toggle.id] == "1") row(toggle).assertIsOn() else row(toggle).assertIsOff()
        row(number).assert(hasText(before.values.getValue(number.id)))
        row(choice).assert(hasText(choice.options.first { it.value == before.values[choice.id] }.title))
        // The save button is absent once no edit is pending.
        assertTrue(compose.onAllNodes(hasText("保存设置")).fetchSemanticsNodes().isEmpty())
        // The values read back equal those from before, so nothing was written.
        assertEquals(before.values, GameSettings.load(ctx).values)
    }

    @Test fun saveWritesTheCfgFilesAndShowsTheMessage() {
        openSettings()
        val (toggled, newNumber, picked) = editAll()
        compose.onNodeWithText("保存设置").performClick()
        // The save ends with this toast; the test waits up to 30 000 ms for it.
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "设置已保存，下次进入游戏生效。" }

        // Read back from the game's cfg files through GameSettings.
        val saved = GameSettings.load(ctx).values
        assertEquals(toggled, saved[toggle.id])
        // Compared as numbers within 1e-9, since the stored text need not match the formatted text
        // character for character.
        assertEquals(newNumber.toDouble(), saved.getValue(number.id).toDouble(), 1e-9)
        assertEquals(picked, saved[choice.id])
        // The override cfg the engine reads carries the new values.
        val override = File(ctx.filesDir, "cs16-userdata/cstrike/userconfig.d/zz_dorritec-settings.cfg").readText()
        // A direct binding appears as cvar "value"; only the toggle and choice lines are checked.
        assertTrue(override.contains("${bindings.getValue(toggle.id).second} \"$toggled\""))
        assertTrue(override.contains("${bindings.getValue(choice.id).second} \"$picked\""))
        assertTrue(compose.onAllNodes(hasText("保存设置")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun saveIsRefusedWhileTheGameRuns() {
        openSettings()
        // An unsaved edit makes the save button appear.
        row(toggle).performClick()
        // Lists a running process named <package>:cs16 under this uid, which the test expects the
        // app to treat as the game running.
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply {
                // A live pid of this host (Robolectric's Process.myPid() is 0).
                processName = ctx.packageName + ":cs16"; uid = Process.myUid(); pid = ProcessHandle.current().pid().toInt()
            }
        ))
        // The save must be refused with the message below, and the edit must stay pending.
        compose.onNodeWithText("保存设置").performClick()
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("请先从游戏菜单退出当前游戏，再调整游戏设置。")).fetchSemanticsNodes().isNotEmpty()
        }
        // The edit stays unsaved.
        compose.onNodeWithText("保存设置").assertExists()
    }
}
