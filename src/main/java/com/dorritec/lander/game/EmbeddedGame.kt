/*
 * Installs the bundled Xash3D game files, seeds and replaces the touch layout, and starts the
 * engine activity. prepare runs BundledGameInstaller, publishes progress through a StateFlow,
 * makes sure a touch.cfg profile exists, and then notifies GameSettings. applyLayout and
 * currentLayout call prepare first, so they always work on an installed tree. Each public method
 * is @Synchronized on this object, so installs and layout writes never interleave.
 */
package com.dorritec.lander.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.system.ErrnoException
import android.system.Os
import com.dorritec.lander.game.settings.GameSettings
import com.dorritec.lander.game.settings.SettingsCodec
import com.dorritec.lander.game.settings.SettingsFileTransaction
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import su.dalbemex.engine.GameRuntime
import su.dalbemex.engine.XashActivity
import su.dalbemex.engine.model.BundledGameInstaller

/** Prepare, configure, and launch the embedded Xash3D runtime. */
object EmbeddedGame {
    /**
     * A percent of -1 marks a status-only state with no percentage, such as the initial check or
     * waiting for a game to exit.
     */
    data class PreparationProgress(
        val status: String,
        val percent: Int = -1,
        val processedBytes: Long = 0L,
        val totalBytes: Long = 0L,
        val hint: String = "首次准备需要一些时间，请勿退出应用",
    )

    private const val PREFS = "embedded_game_bootstrap"
    private const val LEGACY_CHECKED = "legacy_layout_checked"
    /**
     * Null means nothing is being prepared or awaited. Observers read it through preparation.
     */
    private val preparationState = MutableStateFlow<PreparationProgress?>(null)
    val preparation: StateFlow<PreparationProgress?> = preparationState.asStateFlow()
    /**
     * Os.rename replaces the destination in one step when both paths are on the same filesystem.
     * The ErrnoException is wrapped so callers only handle IOException.
     */
    private val atomicMove = EmbeddedGameSupport.AtomicMover { source, destination ->
        try {
            Os.rename(source.absolutePath, destination.absolutePath)
        } catch (exception: ErrnoException) {
            throw IOException("无法保存触控布局，请重试。", exception)
        }
    }

    /**
     * The lock is reentrant, so applyLayout and currentLayout can call prepare while already
     * holding it.
     */
    @Synchronized
    @Throws(IOException::class)
    fun prepare(context: Context, onProgress: (Int) -> Unit): BundledGameInstaller.Installation {
        val applicationContext = context.applicationContext
        awaitGameStopped(applicationContext, "准备游戏")
        preparationState.value = PreparationProgress(status = "正在检查并整理游戏资源…")
        try {
            var previousPercent = -1
            var previousFinalizing = false
            val installation = BundledGameInstaller.install(
                applicationContext.filesDir,
                { name -> applicationContext.assets.open(name) },
            ) { processed, total ->
                val rawPercent = (processed * 100L / total).toInt()
                // The value is capped at 99, so 100 is only reported at the end, after the layout
                // and settings steps succeed.
                val percent = rawPercent.coerceIn(0, 99)
                // Once every byte is processed, the status switches to the verification message
                // while the installer finishes.
                val finalizing = processed >= total
                // An update is emitted only when the percent or the phase changes. Many callbacks
                // within the same percent produce a single StateFlow update and a single
                // onProgress call.
                if (percent != previousPercent || finalizing != previousFinalizing) {
                    previousPercent = percent
                    previousFinalizing = finalizing
                    preparationState.value = PreparationProgress(
                        status = if (finalizing) "正在校验并整理游戏资源…" else "正在解压游戏资源",
                        percent = percent,
                        processedBytes = processed,
                        totalBytes = total,
                    )
                    onProgress(percent)
                }
            }
            ensureInitialLayout(applicationContext, installation)
            GameSettings.onPrepared(applicationContext, installation)
            onProgress(100)
            return installation
        } finally {
            // The state is cleared on both success and failure, so the UI never keeps a stale
            // progress state.
            preparationState.value = null
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun launch(
        activity: Activity,
        installation: BundledGameInstaller.Installation,
        username: String,
        serverAddress: String? = null,
    ) {
        // This check fails immediately instead of waiting, unlike prepare.
        requireGameStopped(activity, "开始新的游戏")
        val arguments = EmbeddedGameSupport.arguments(username, serverAddress)
        val intent = Intent(activity, XashActivity::class.java).apply {
            putExtra("gamedir", "cstrike")
            putExtra("basedir", installation.userData.absolutePath)
            putExtra("resourcesdir", installation.resources.absolutePath)
            putExtra("gamelibdir", activity.applicationInfo.nativeLibraryDir)
            putExtra("package", activity.packageName)
            putExtra("argv_array", arguments)
            // env is a flat name/value array that sets XASH3D_RODIR to the read-only resources
            // directory.
            putExtra(
                "env",
                arrayOf("XASH3D_RODIR", installation.resources.absolutePath),
            )
        }
        activity.startActivity(intent)
    }

    /**
     * Builds the new touch.cfg from data, using the currently resolved layout as the reference.
     * Keys from the current file that are not touch-profile values are carried over by merging.
     * The config.cfg is rewritten only if it exists. Both files are written in one
     * SettingsFileTransaction.
     */
    @Synchronized
    fun applyLayout(context: Context, data: ByteArray) {
        awaitGameStopped(context, "更换布局")
        val installation = prepare(context) {}
        val current = EmbeddedGameSupport.readBounded(layoutFile(installation))
        val layout = EmbeddedGameSupport.layout(data, current)
        val legacyTouch = SettingsCodec.read(current).filterNot { (key, _) ->
            SettingsCodec.isTouchProfileValue(key)
        }
        // When nothing needs carrying over, the new layout is written unchanged.
        val replacement = if (legacyTouch.isEmpty()) layout else SettingsCodec.merge(layout, legacyTouch)
        // The running-game check is repeated just before writing and fails rather than waits, so
        // files are not replaced under a game that started meanwhile.
        requireGameStopped(context, "更换布局")
        val cstrike = File(installation.userData, "cstrike")
        // linkedMapOf keeps insertion order, so touch.cfg is listed before config.cfg in the
        // transaction.
        val files = linkedMapOf("cs16-userdata/cstrike/touch.cfg" to replacement)
        File(cstrike, "config.cfg").takeIf { it.isFile }?.let { configFile ->
            files["cs16-userdata/cstrike/config.cfg"] =
                EmbeddedGameSupport.selectDefaultProfile(
                    EmbeddedGameSupport.readBounded(configFile)
                )
        }
        // This notification runs before the files are committed.
        GameSettings.onLayoutChanged(context.applicationContext)
        SettingsFileTransaction.commit(
            context.filesDir,
            files,
            { source, destination -> atomicMove.replace(source, destination) },
        )
    }

    @Synchronized
    @Throws(IOException::class)
    fun currentLayout(context: Context): File {
        awaitGameStopped(context, "上传布局")
        // The returned path may point to a bundled resource file, or to a user touch.cfg that does
        // not exist yet.
        return layoutFile(prepare(context) {})
    }

    /** Waits for a running game to exit, showing a waiting state while it does. */
    @Synchronized
    internal fun awaitGameStopped(context: Context, action: String) {
        // This tracks whether the waiting callback ran, so the finally block clears only the state
        // this method set.
        var waitingForExit = false
        try {
            val stopped = GameRuntime.awaitGameStopped(context.applicationContext) {
                waitingForExit = true
                preparationState.value = PreparationProgress(
                    status = "正在结束上一局，请稍候…",
                    hint = "退出完成后会自动继续",
                )
            }
            if (!stopped) throw IOException("请先从游戏菜单退出当前游戏，再$action。")
        } finally {
            if (waitingForExit) preparationState.value = null
        }
    }

    /**
     * A non-blocking counterpart to awaitGameStopped.
     */
    @Throws(IOException::class)
    private fun requireGameStopped(context: Context, action: String) {
        if (GameRuntime.isGameRunning(context)) {
            throw IOException("请先从游戏菜单退出当前游戏，再$action。")
        }
    }

    /**
     * If the user profile exists, this only records that the legacy check is done. Otherwise,
     * while the flag is unset, it tries two old shared-storage files in order. The first readable
     * file that parses wins, and read or permission errors move on to the next. The bundled
     * template is the fallback.
     */
    @Throws(IOException::class)
    private fun ensureInitialLayout(
        context: Context,
        installation: BundledGameInstaller.Installation,
    ) {
        val destination = EmbeddedGameSupport.profileFile(
            File(installation.userData, "cstrike"),
            "touch.cfg",
        )
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (destination.isFile) {
            if (!preferences.getBoolean(LEGACY_CHECKED, false)) {
                preferences.edit().putBoolean(LEGACY_CHECKED, true).apply()
            }
            return
        }

        var initial: ByteArray? = null
        if (!preferences.getBoolean(LEGACY_CHECKED, false)) {
            listOf(
                File("/sdcard/xash/cstrike/touch_profiles/phone_ahsim.cfg"),
                File("/sdcard/xash/cstrike/touch.cfg"),
            ).firstNotNullOfOrNull { source ->
                try {
                    if (source.isFile && source.canRead()) {
                        val data = EmbeddedGameSupport.readBounded(source)
                        // The legacy file serves as both the input and its own reference.
                        EmbeddedGameSupport.layout(data, data)
                    } else {
                        null
                    }
                } catch (_: IOException) {
                    null
                } catch (_: SecurityException) {
                    null
                }
            }?.let { initial = it }
        }

        if (initial == null) {
            val template = File(installation.resources, "cstrike/touch.cfg")
            val data = EmbeddedGameSupport.readBounded(template)
            initial = EmbeddedGameSupport.layout(data, data)
        }
        // A var assigned inside a lambda cannot be smart-cast, so !! is needed here. Both branches
        // above leave it set.
        EmbeddedGameSupport.replaceWithBackup(destination, initial!!, atomicMove)
        // The flag is set only after the write succeeds, so a failed write retries the legacy
        // lookup next time.
        preferences.edit().putBoolean(LEGACY_CHECKED, true).apply()
    }

    /**
     * Resolution order: the profile named in config.cfg (or touch.cfg when config.cfg is absent)
     * in user data, then the same name in the bundled resources, then the user touch.cfg path even
     * if missing. For example, a selected profile that exists only in resources resolves to the
     * resources copy.
     */
    @Throws(IOException::class)
    private fun layoutFile(installation: BundledGameInstaller.Installation): File {
        val userData = File(installation.userData, "cstrike")
        val selection = File(userData, "config.cfg")
        val name = if (selection.isFile) {
            EmbeddedGameSupport.selectedProfile(EmbeddedGameSupport.readBounded(selection))
        } else {
            "touch.cfg"
        }
        EmbeddedGameSupport.profileFile(userData, name).takeIf { it.isFile }
            ?.let { return it }
        return EmbeddedGameSupport.profileFile(
            File(installation.resources, "cstrike"),
            name,
        ).takeIf { it.isFile }
            ?: EmbeddedGameSupport.profileFile(userData, "touch.cfg")
    }
}
