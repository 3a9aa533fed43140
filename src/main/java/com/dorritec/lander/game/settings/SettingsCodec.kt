package com.dorritec.lander.game.settings

import java.io.IOException
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * Reads and writes the game's cfg files: `name "value"` rows, one command per line. Only the
 * gameplay settings listed here are read or written as settings; every other row is kept as it
 * is.
 */
object SettingsCodec {
    /** The gameplay cvars the launcher manages; names are case-insensitive in the engine. */
    private val SETTINGS = setOf(
        "sensitivity",
        "m_pitch",
        "m_yaw",
        "cl_crosshair_size",
        "gyro_enable",
        "gyro_sensitivity",
        "touch_pitch",
        "touch_yaw",
        "touch_forwardzone",
        "touch_sidezone",
        "touch_nonlinear_look",
        "touch_pow_factor",
        "touch_pow_mult",
        "touch_exp_mult",
        "touch_precise_amount",
    )

    /** The lower-case name of a managed setting; any other name is refused. */
    @JvmStatic
    @Throws(IOException::class)
    fun canonicalName(name: String): String {
        // Example: " M_Pitch " becomes m_pitch; names outside SETTINGS throw even if the engine
        // knows them.
        val canonical = name.trim().lowercase(Locale.ROOT)
        if (canonical !in SETTINGS) throw IOException("不支持的游戏设置：$name")
        return canonical
    }

    /**
     * A number within min..max written without a trailing ".0", so 125.0 becomes "125" and zero is
     * always "0"; values outside the range are clamped to it.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun number(value: String, min: Double, max: Double): String {
        // NaN is refused because coerceIn would return it unchanged; infinities are refused as
        // well.
        val parsed = value.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
            ?: throw IOException("请输入有效数字。")
        val clamped = parsed.coerceIn(min, max)
        // Zero is returned directly, so both 0.0 and -0.0 give "0".
        if (clamped == 0.0) return "0"
        // toString gives the shortest form, so 2.50 becomes "2.5" and 1e-5 becomes "0.00001"
        // rather than exponent notation.
        return BigDecimal(clamped.toString()).stripTrailingZeros().toPlainString()
    }

    /** The managed settings a cfg file sets; a later row for the same name wins. */
    @JvmStatic
    @Throws(IOException::class)
    fun read(data: ByteArray): Map<String, String> {
        // Rows of other than two parts are skipped, so a bare name or extra arguments leave a
        // setting unread; file order is kept.
        val values = LinkedHashMap<String, String>()
        rows(decode(data)).forEach { row ->
            if (row.size != 2) return@forEach
            val name = try {
                canonicalName(row[0])
            } catch (_: IOException) {
                return@forEach
            }
            values[name] = row[1]
        }
        return values
    }

    /**
     * Writes each value into the cfg: the first row of that name is replaced, later rows of the
     * same name are dropped, missing names are appended; all other lines are kept unchanged.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun merge(data: ByteArray, values: Map<String, String>): ByteArray {
        val pending = LinkedHashMap<String, String>()
        // Every value is checked before any output, so one unsafe value fails the whole merge.
        values.forEach { (name, value) -> pending[name.lowercase(Locale.ROOT)] = safeValue(name, value) }
        val written = HashSet<String>()
        val output = StringBuilder()
        // A trailing line break leaves one empty piece after the last line; it is not a line.
        decode(data).split(LINE_BREAK).let { if (it.last().isEmpty()) it.dropLast(1) else it }.forEach { line ->
            val name = rows(line).singleOrNull()?.takeIf { it.size == 2 }?.get(0)?.lowercase(Locale.ROOT)
            // A line is matched only when it is exactly one two-part command; a line with two
            // commands joined by ';' is kept verbatim.
            if (name != null && name in pending) {
                // written.add is false for later rows of the same name, which drops them.
                if (written.add(name)) output.append(name).append(" \"").append(pending.getValue(name)).append("\"\n")
            } else {
                output.append(line).append('\n')
            }
        }
        // Names absent from the file are appended in the order of values.
        pending.forEach { (name, value) ->
            if (name !in written) output.append(name).append(" \"").append(value).append("\"\n")
        }
        // Output uses \n line ends, ends with one, and carries no byte-order mark.
        return output.toString().toByteArray(Charsets.UTF_8)
    }

    /** Cvars the engine keeps in the touch profile (touch.cfg) rather than in config.cfg. */
    @JvmStatic
    fun isTouchProfileValue(name: String): Boolean = name.lowercase(Locale.ROOT).startsWith("touch_")

    /**
     * The value as it may stand between quotes in a cfg line; quotes, backslashes, '$', ';' and
     * control characters could end the value or start another command, so they are refused.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun safeValue(name: String, value: String): String {
        if (!name.matches(Regex("[A-Za-z0-9_]{1,64}"))) throw IOException("游戏设置名称无效。")
        if (value.length > 256 || value.any { it == '"' || it == '\\' || it == '$' || it == ';' || it.isISOControl() }) {
            throw IOException("游戏设置的值包含不支持的字符。")
        }
        return value
    }

    /** Strict UTF-8; a leading byte-order mark is dropped. */
    @JvmStatic
    @Throws(IOException::class)
    fun decode(data: ByteArray): String {
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString()
        } catch (error: CharacterCodingException) {
            throw IOException("配置文件不是有效的 UTF-8 文本。", error)
        }
        return text.removePrefix("\uFEFF")
    }

    private val LINE_BREAK = Regex("\\r?\\n|\\r")

    /**
     * Splits cfg text into commands: whitespace separates arguments, double quotes group them,
     * `//` starts a comment and an unquoted ';' ends a command.
     */
    private fun rows(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        text.split(LINE_BREAK).forEach { line ->
            var row = ArrayList<String>()
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    c == ';' -> {
                        // ';' closes the current command; empty commands such as ";;" are not
                        // recorded.
                        if (row.isNotEmpty()) rows += row
                        row = ArrayList()
                        i++
                    }
                    c.isWhitespace() -> i++
                    line.startsWith("//", i) -> i = line.length
                    c == '"' -> {
                        val value = StringBuilder()
                        i++
                        while (i < line.length && line[i] != '"') {
                            // A backslash before a quote keeps the quote in the value, and $$
                            // reads as one $.
                            if (line[i] == '\\' && i + 1 < line.length && line[i + 1] == '"') i++
                            if (line[i] == '$' && i + 1 < line.length && line[i + 1] == '$') i++
                            value.append(line[i++])
                        }
                        // Skips the closing quote; an unclosed quote runs to the end of the line.
                        i++
                        row += value.toString()
                    }
                    else -> {
                        val start = i
                        // An unquoted word stops at whitespace, ';' or a quote, so a"b" reads as
                        // the two arguments a and b.
                        while (i < line.length && !line[i].isWhitespace() && line[i] != ';' && line[i] != '"') i++
                        row += line.substring(start, i)
                    }
                }
            }
            if (row.isNotEmpty()) rows += row
        }
        return rows
    }
}
