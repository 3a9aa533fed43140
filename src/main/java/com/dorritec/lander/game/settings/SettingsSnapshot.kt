/*
 * Combines a schema, string values keyed by string, presets and a nullable selected preset id.
 */
package com.dorritec.lander.game.settings

data class SettingsSnapshot(
    val schema: SettingsSchema,
    val values: Map<String, String>,
    val presets: List<GamePreset>,
    val selectedPresetId: String?,
)
