package com.dorritec.lander.game.settings

import com.dorritec.lander.game.EmbeddedGameSupport
import java.io.IOException

/** How settings meet the touch profile file, which the engine reads after config.cfg. */
object SettingsLayout {
    /**
     * The values to write into the touch profile: every touch value, plus each general value the
     * profile already sets, since the profile's copy would otherwise override config.cfg.
     */
    @Throws(IOException::class)
    fun profileUpdates(
        layout: ByteArray,
        touch: Map<String, String>,
        general: Map<String, String>,
    ): Map<String, String> {
        // Only general keys the profile already sets are copied; all other general values are left
        // to config.cfg.
        val present = SettingsCodec.read(layout).keys
        // Touch values go in first, so a general value with the same key replaces the touch one.
        return LinkedHashMap(touch).apply { putAll(general.filterKeys { it in present }) }
    }

    /**
     * Identifies a layout by its buttons and styles alone: header and settings rows are left out,
     * so two files with the same layout and different setting values match.
     */
    @Throws(IOException::class)
    fun signature(layout: ByteArray): String =
        EmbeddedGameSupport.layout(layout, null).toString(Charsets.UTF_8)
}
