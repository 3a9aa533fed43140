/*
 * Tests EmbeddedGame's preparation and launch, and the BundledGameInstaller beneath them, under
 * Robolectric with LinuxHostShadow. prepare unpacks the bundled game data into
 * installation.resources and installation.userData while reporting progress from 0 to 100. It
 * reuses a complete unpack and unpacks again when a game file is missing. The installer refuses a
 * truncated archive and leaves nothing in the content folder. launch builds the XashActivity
 * intent with its folders, environment and arguments. prepare waits for a previous game process
 * marked as exiting but refuses one still running. Calls within a test share the app's files
 * directory and EmbeddedGame's state, so their order matters.
 */
package com.dorritec.lander.game

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.dalbemex.engine.XashActivity
import su.dalbemex.engine.model.BundledGameInstaller

@RunWith(AndroidJUnit4::class)
@Config(shadows = [LinuxHostShadow::class])
class EmbeddedGameTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun prepareUnpacksWithProgressReusesACompleteUnpackAndRepairsADamagedOne() {
        val progress = mutableListOf<Int>()
        val installation = EmbeddedGame.prepare(context) { progress += it }
        assertEquals(0, progress.first())
        assertEquals(100, progress.last())
        // The list equals its sorted copy, so progress never goes backwards.
        assertEquals(progress.sorted(), progress)
        assertTrue(File(installation.resources, "cstrike/gameinfo.txt").isFile)
        assertTrue(File(installation.resources, "valve/gameinfo.txt").isFile)
        // The bundled layout became the user's touch.cfg, with its header and buttons.
        val touch = File(installation.userData, "cstrike/touch.cfg").readText()
        assertTrue(touch.startsWith("touch_config_file \"touch.cfg\"\n"))
        assertTrue(touch.contains("touch_addbutton \"jump\""))
        // No preparation state stays published once prepare returns.
        assertNull(EmbeddedGame.preparation.value)

        val marker = File(installation.resources, "kept-by-reuse").apply { writeText("x") }
        val again = mutableListOf<Int>()
        // The second prepare returns the same folder and keeps the marker, so a complete unpack is
        // reused as is. Its progress reports only 99, then 100.
        assertEquals(installation.resources, EmbeddedGame.prepare(context) { again += it }.resources)
        assertTrue(marker.isFile)
        assertEquals(listOf(99, 100), again)

        // A game file missing from the unpack makes it incomplete, so it is unpacked afresh.
        File(installation.resources, "valve/gameinfo.txt").delete()
        EmbeddedGame.prepare(context) {}
        assertTrue(File(installation.resources, "valve/gameinfo.txt").isFile)
        // The marker is gone, so the whole folder was rebuilt rather than just the one file
        // restored.
        assertFalse(marker.exists())
    }

    @Test
    fun aDamagedArchiveIsRefusedAndLeavesNothingBehind() {
        val archive = context.assets.open("game-data.zip").use { it.readBytes() }
        // Cutting the last 10 bytes damages the archive. The opener hands it out in place of the
        // real asset and serves other assets unchanged.
        val truncated = archive.copyOf(archive.size - 10)
        val base = File(context.filesDir, "damaged")
        val error = assertThrows(IOException::class.java) {
            BundledGameInstaller.install(
                base,
                { name -> if (name == "game-data.zip") truncated.inputStream() else context.assets.open(name) },
            ) { _, _ -> }
        }
        assertEquals("游戏资源校验失败，请重新安装完整安装包。", error.message)
        // The content folder still exists but is empty.
        assertEquals(emptyList<String>(), File(base, "cs16-content").list()!!.toList())
    }

    @Test
    fun launchCarriesTheGameFoldersAndArgumentsWithAndWithoutAServer() {
        val installation = EmbeddedGame.prepare(context) {}
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // One launch has a server and one has none; each intent is taken off the recorded queue in
        // turn.
        EmbeddedGame.launch(activity, installation, "player", "127.0.0.1:27015")
        val joining = shadowOf(activity).nextStartedActivity
        EmbeddedGame.launch(activity, installation, "player")
        val alone = shadowOf(activity).nextStartedActivity

        assertEquals(XashActivity::class.java.name, joining.component!!.className)
        assertEquals("cstrike", joining.getStringExtra("gamedir"))
        assertEquals(installation.userData.absolutePath, joining.getStringExtra("basedir"))
        assertEquals(installation.resources.absolutePath, joining.getStringExtra("resourcesdir"))
        assertEquals(context.packageName, joining.getStringExtra("package"))
        // The environment array holds the name XASH3D_RODIR followed by the resources path.
        assertArrayEquals(arrayOf("XASH3D_RODIR", installation.resources.absolutePath), joining.getStringArrayExtra("env"))
        val defaults = listOf("-console", "-language", "schinese", "-dll", "@yapb", "+name", "player")
        // Both launches share the default arguments; only a server adds +connect and its address.
        assertEquals(defaults + listOf("+connect", "127.0.0.1:27015"), joining.getStringArrayExtra("argv_array")!!.toList())
        assertEquals(defaults, alone.getStringArrayExtra("argv_array")!!.toList())
    }

    @Test
    fun waitsForThePreviousGameToExitAndRefusesOneStillRunning() {
        EmbeddedGame.prepare(context) {}
        // A game process that has marked itself exiting is waited for.
        val exiting = ProcessBuilder("sleep", "0.5").start()
        val pid = exiting.pid().toInt()
        // Registers that pid as the app's ":cs16" process in the shadowed ActivityManager, under
        // the app's uid.
        gameProcess(pid)
        File(context.filesDir, "cs16-runtime").mkdirs()
        // The exiting-<pid> file in cs16-runtime marks that process as exiting, so prepare waits
        // for it to end.
        File(context.filesDir, "cs16-runtime/exiting-$pid").createNewFile()
        EmbeddedGame.prepare(context) {}
        assertFalse(exiting.isAlive)

        // A live, unmarked game process is not waited for: preparing and launching are refused.
        gameProcess(ProcessHandle.current().pid().toInt())
        val error = assertThrows(IOException::class.java) { EmbeddedGame.prepare(context) {} }
        assertEquals("请先从游戏菜单退出当前游戏，再准备游戏。", error.message)
        // A refused prepare leaves no preparation state behind.
        assertNull(EmbeddedGame.preparation.value)
    }

    private fun gameProcess(pid: Int) {
        val manager = context.getSystemService(ActivityManager::class.java)
        // setProcesses replaces the list, so each call leaves only the given process.
        shadowOf(manager).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo("${context.packageName}:cs16", pid, null).apply { uid = Process.myUid() },
        ))
    }
}
