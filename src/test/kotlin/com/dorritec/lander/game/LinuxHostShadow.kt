package com.dorritec.lander.game

import android.system.ErrnoException
import android.system.OsConstants
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Test host only: Robolectric runs android.system.Os without its native code, so Os.rename and
 * Os.kill silently do nothing. The app's atomic file writes (EmbeddedGame, GameSettings,
 * LayoutStore) and its game-process probe (GameRuntime) need both, so this shadow performs them
 * on the host: rename as an atomic move, kill(pid, 0) as a liveness check (ESRCH when gone).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class LinuxHostShadow : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        try {
            // REPLACE_EXISTING matches rename replacing its target; ATOMIC_MOVE leaves the target
            // either old or new, never half-written.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: NoSuchFileException) {
            // Callers expect the ErrnoException real Os.rename throws, with ENOENT when the source
            // is missing.
            throw ErrnoException("rename", OsConstants.ENOENT)
        }
    }

    @Implementation
    fun kill(pid: Int, signal: Int) {
        // The signal is ignored: only liveness is checked, as for kill(pid, 0). An unknown pid
        // counts as gone.
        val alive = ProcessHandle.of(pid.toLong()).map { it.isAlive }.orElse(false)
        if (!alive) throw ErrnoException("kill", OsConstants.ESRCH)
    }
}
