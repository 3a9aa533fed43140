/*
 * Creates a custom preset from the given values and the current touch layout, selects it,
 * publishes it and returns a snapshot. The name and values are normalized and validated before the
 * add, so a failure before that point leaves the preset list unchanged.
 */
package com.dorritec.lander.game.settings

import java.io.IOException
import java.util.UUID

private class CreatePresetAction(
    private val name: String,
    private val values: Map<String, String>,
) : (GameSettings.Session) -> SettingsSnapshot {
    override fun invoke(session: GameSettings.Session): SettingsSnapshot {
        // Custom presets are capped at 16, and the message asks the user to delete one they no
        // longer need.
        if (session.state.presets.size >= 16) {
            throw IOException("最多保存 16 个自定义方案，请先删除不需要的方案。")
        }
        val normalizedName = GameSettings.presetName(session.state, name, null)
        val settings = GameSettings.validatedChanges(session, values)
        GameSettings.validateAll(session.definition, settings)
        val layout = GameSettings.currentLayout(session)
        val preset = GamePreset(UUID.randomUUID().toString(), normalizedName, false, "包含游戏设置与触控布局")
        session.state.presets.add(GameSettings.SavedPreset(preset, settings, layout))
        session.state.selected = preset.id
        GameSettings.publish(session, settings, settings.keys, layout)
        return GameSettings.snapshot(session)
    }
}
