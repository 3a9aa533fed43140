package com.dorritec.lander.game

import com.dorritec.lander.game.settings.SettingsCodec
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/** File and argument helpers of [EmbeddedGame]; static for the Java layout code. */
object EmbeddedGameSupport {
    /** Moves a finished file onto its destination in one step, replacing the destination. */
    fun interface AtomicMover {
        @Throws(IOException::class)
        fun replace(source: File, destination: File)
    }

    private const val MAX_FILE_BYTES = 4 * 1024 * 1024
    private const val MAX_LAYOUT_BYTES = 512 * 1024
    private const val DEFAULT_PROFILE = "touch.cfg"
    private val HEADER = setOf("touch_config_file", "touch_setclientonly", "touch_removeall")

    /** The engine's default arguments, then the player name and, when given, the server to join. */
    @JvmStatic
    fun arguments(username: String, serverAddress: String?): Array<String> {
        val arguments = mutableListOf("-console", "-language", "schinese", "-dll", "@yapb", "+name", username)
        // A null or blank address adds no +connect, so the game starts without joining a server.
        if (!serverAddress.isNullOrBlank()) {
            arguments += "+connect"
            arguments += serverAddress
        }
        return arguments.toTypedArray()
    }

    /** Reads a whole file of at most 4 MiB. */
    @JvmStatic
    @Throws(IOException::class)
    fun readBounded(file: File): ByteArray {
        // Checked before reading so a huge file is never loaded, and again after because the file
        // can grow between length() and the read.
        if (file.length() > MAX_FILE_BYTES) throw IOException("游戏配置文件过大：${file.name}")
        val bytes = file.readBytes()
        if (bytes.size > MAX_FILE_BYTES) throw IOException("游戏配置文件过大：${file.name}")
        return bytes
    }

    /**
     * Builds a complete touch profile from a layout: the header that makes the engine replace its
     * buttons, the touch values of [current] (the profile being replaced; none when null), then
     * the layout's own rows. Header and setting rows of [data] are left out, so only its buttons
     * and styles carry over.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun layout(data: ByteArray, current: ByteArray?): ByteArray {
        val output = StringBuilder("touch_config_file \"$DEFAULT_PROFILE\"\n")
        // Only touch_ values of the current profile are copied, and each passes safeValue, so one
        // unsafe stored value fails the whole build.
        current?.let { SettingsCodec.read(it) }?.forEach { (name, value) ->
            if (SettingsCodec.isTouchProfileValue(name)) {
                output.append(name).append(" \"").append(SettingsCodec.safeValue(name, value)).append("\"\n")
            }
        }
        output.append("touch_setclientonly 0\ntouch_removeall\n")
        SettingsCodec.decode(data).split(Regex("\\r?\\n|\\r")).forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("//")) return@forEach
            val command = line.substringBefore(' ').substringBefore('\t').trim('"').lowercase(Locale.ROOT)
            // Rows that read as managed settings are dropped, so the layout cannot override the
            // values copied from current.
            if (command in HEADER || SettingsCodec.read(line.toByteArray(Charsets.UTF_8)).isNotEmpty()) return@forEach
            output.append(line).append('\n')
        }
        val bytes = output.toString().toByteArray(Charsets.UTF_8)
        // The limit covers the finished profile, including the copied header and values, not only
        // data.
        if (bytes.size > MAX_LAYOUT_BYTES) throw IOException("触控布局文件过大。")
        return bytes
    }

    /** The touch profile config.cfg selects through touch_config_file; touch.cfg when it names none. */
    @JvmStatic
    @Throws(IOException::class)
    fun selectedProfile(config: ByteArray): String {
        var selected = DEFAULT_PROFILE
        SettingsCodec.decode(config).split(Regex("\\r?\\n|\\r")).forEach { raw ->
            val line = raw.trim()
            // Every matching line is read and the last non-empty value wins.
            if (!line.lowercase(Locale.ROOT).startsWith("touch_config_file")) return@forEach
            // Example: touch_config_file "mine.cfg" // note gives mine.cfg.
            val value = line.substring("touch_config_file".length).substringBefore("//").trim().trim('"')
            if (value.isNotEmpty()) selected = value
        }
        return selected
    }

    /** config.cfg with touch_config_file pointed at the default profile, touch.cfg. */
    @JvmStatic
    @Throws(IOException::class)
    fun selectDefaultProfile(config: ByteArray): ByteArray =
        SettingsCodec.merge(config, mapOf("touch_config_file" to DEFAULT_PROFILE))

    /**
     * The file of a touch profile inside a game directory. Only relative .cfg names of plain
     * characters are accepted, so a name read from config.cfg cannot leave the directory.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun profileFile(directory: File, name: String): File {
        // Example: "profiles/my.cfg" passes; "/x.cfg" and "a\b.cfg" fail the pattern, and
        // "../x.cfg" fails the segment check.
        if (!name.matches(Regex("[A-Za-z0-9_. -]+(/[A-Za-z0-9_. -]+)*")) ||
            !name.lowercase(Locale.ROOT).endsWith(".cfg") ||
            name.split('/').any { it == "." || it == ".." }
        ) throw IOException("触控方案文件名无效：$name")
        return File(directory, name)
    }

    /**
     * Writes [bytes] to a synced temporary file beside [destination] and moves it into place; a
     * previous file is first copied to "<name>.bak".
     */
    @JvmStatic
    @Throws(IOException::class)
    fun replaceWithBackup(destination: File, bytes: ByteArray, mover: AtomicMover) {
        val parent = destination.parentFile ?: throw IOException("触控布局路径无效。")
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("无法创建触控布局目录。")
        // The temporary file sits beside the destination so the final move stays on one file
        // system.
        val temporary = File.createTempFile("${destination.name}-", ".tmp", parent)
        try {
            FileOutputStream(temporary).use {
                it.write(bytes)
                // Synced before the move so a crash cannot leave the destination holding unwritten
                // data.
                it.fd.sync()
            }
            // The backup is taken only after the new bytes are on disk, and it replaces any older
            // .bak.
            if (destination.isFile) destination.copyTo(File(parent, "${destination.name}.bak"), overwrite = true)
            mover.replace(temporary, destination)
        } finally {
            // After a successful move the temporary name no longer exists, so this delete only
            // matters on failure.
            temporary.delete()
        }
    }
}
