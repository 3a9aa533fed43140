/*
 * Overwrites an existing custom preset's values and layout with the given values and the current
 * touch layout, keeping its info. It then selects the preset, publishes it and returns a snapshot.
 */
package com.dorritec.lander.game.settings

private class UpdatePresetAction(
    private val id: String,
    private val values: Map<String, String>,
) : (GameSettings.Session) -> SettingsSnapshot {
    override fun invoke(session: GameSettings.Session): SettingsSnapshot {
        val index = GameSettings.customIndex(session.state, id)
        val settings = GameSettings.validatedChanges(session, values)
        GameSettings.validateAll(session.definition, settings)
        val layout = GameSettings.currentLayout(session)
        session.state.presets[index] = GameSettings.SavedPreset(
            session.state.presets[index].info,
            settings,
            layout,
        )
        session.state.selected = id
        GameSettings.publish(session, settings, settings.keys, layout)
        return GameSettings.snapshot(session)
    }
}
