/*
 * Checks GameSettings against the app's real files directory under Robolectric. load returns a
 * schema and the current cvar values, and save writes changes into the cfg files under
 * cs16-userdata/cstrike and returns the new state. LinuxHostShadow is installed because these
 * saves and LayoutStore.saveCurrent depend on Os.rename, which otherwise does nothing on the host.
 * The assertions read the cfg files as text, so they depend on the exact form name "value" used
 * for each written cvar.
 */
package com.dorritec.lander.game

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorritec.lander.game.layout.LayoutButton
import com.dorritec.lander.game.layout.LayoutDocument
import com.dorritec.lander.game.layout.LayoutStore
import com.dorritec.lander.game.settings.GameSettings
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [LinuxHostShadow::class])
class GameSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the path is rebuilt from the context on each use; every cfg file checked below
     * lives under this directory.
     */
    private val cstrike get() = File(context.filesDir, "cs16-userdata/cstrike")

    @Test
    fun loadsTheSchemaAndValuesAndSavesChangesIntoTheCfgFiles() {
        val loaded = GameSettings.load(context)
        assertEquals(listOf("touch", "aim", "gyro", "display"), loaded.schema.categories.map { it.id })
        // Nothing has been saved yet in this test, so these are the starting values: gyro_enable 0
        // and touch_yaw 125.
        assertEquals("0", loaded.values["gyro_enable"])
        assertEquals("125", loaded.values["touch_yaw"])

        val saved = GameSettings.save(context, mapOf("gyro_enable" to "1", "touch_yaw" to "150", "look_invert" to "1"))
        // Keys missing from the save map keep their loaded values: look_pitch is still 0.022 while
        // the three passed keys take their new values.
        assertEquals(mapOf("gyro_enable" to "1", "touch_yaw" to "150", "look_invert" to "1", "look_pitch" to "0.022"),
            saved.values.filterKeys { it in setOf("gyro_enable", "touch_yaw", "look_invert", "look_pitch") })
        // General cvars go to config.cfg (the inverted pitch as a negative m_pitch), touch cvars to
        // the touch profile, and every managed cvar to the override the engine runs last.
        val config = File(cstrike, "config.cfg").readText()
        assertTrue(config, config.contains("gyro_enable \"1\"") && config.contains("m_pitch \"-0.022\""))
        assertTrue(File(cstrike, "touch.cfg").readText().contains("touch_yaw \"150\""))
        assertTrue(File(cstrike, "userconfig.d/zz_dorritec-settings.cfg").readText().contains("gyro_sensitivity \"0.35\""))
        // Save and load must round-trip: the state save returns equals a fresh load.
        assertEquals(saved.values, GameSettings.load(context).values)
    }

    @Test
    fun aRefusedValueKeepsTheOldFiles() {
        // Stores a known value first, so the refused save below has something to preserve.
        GameSettings.save(context, mapOf("gyro_enable" to "1"))
        // Snapshot of every file's text, taken before the refused save.
        val before = files()
        val error = assertThrows(IOException::class.java) {
            // The valid gyro_enable change is sent together with an invalid crosshair_size; the
            // whole save must fail, and the exception message is the user-facing text checked
            // next.
            GameSettings.save(context, mapOf("gyro_enable" to "0", "crosshair_size" to "huge"))
        }
        assertEquals("准星大小：请选择有效选项。", error.message)
        // Identical file contents show that the failed save wrote nothing, not even part of its
        // changes.
        assertEquals(before, files())
        assertEquals("1", GameSettings.load(context).values["gyro_enable"])
    }

    @Test
    fun applyingALayoutReplacesTheButtonsAndKeepsTheOtherSettings() {
        GameSettings.save(context, mapOf("touch_yaw" to "150", "gyro_enable" to "1"))
        val touch = File(cstrike, "touch.cfg")
        // A general setting kept in the touch profile is not part of the layout either.
        touch.appendText("sensitivity \"2.5\"\n")

        val fire = LayoutButton("fire", "fire", "#", "+attack", 0.7f, 0.6f, 0.9f, 0.9f)
        // saveCurrent replaces only the button lines of touch.cfg with the document's single
        // button; the cvar lines set before must survive.
        val snapshot = LayoutStore.saveCurrent(context, LayoutDocument(listOf(fire)))

        assertEquals(listOf("fire"), snapshot.document.buttons.map { it.name })
        val written = touch.readText()
        assertFalse(written, written.contains("\"jump\""))
        assertTrue(written, written.contains("touch_yaw \"150\"") && written.contains("sensitivity \"2.5\""))
        // config.cfg must also name touch.cfg as the engine's touch_config_file.
        assertTrue(File(cstrike, "config.cfg").readText().contains("touch_config_file \"touch.cfg\""))
        assertEquals("150", GameSettings.load(context).values["touch_yaw"])
    }

    /**
     * Maps each file's path relative to filesDir to its text, skipping any path that contains
     * cs16-content, so two snapshots can be compared with equals.
     */
    private fun files(): Map<String, String> = context.filesDir.walk()
        .filter { it.isFile && !it.path.contains("cs16-content") }
        .associate { it.relativeTo(context.filesDir).path to it.readText() }
}
