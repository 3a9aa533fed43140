/*
 * Applies a built-in or custom preset by id: validates its values, marks it selected, publishes
 * its values and layout, and returns a fresh snapshot.
 */
package com.dorritec.lander.game.settings

private class ApplyPresetAction(private val id: String) : (GameSettings.Session) -> SettingsSnapshot {
    override fun invoke(session: GameSettings.Session): SettingsSnapshot {
        val preset = if (id == "builtin-default" || id == "builtin-gyro") {
            GameSettings.builtin(session, id)
        } else {
            // If the index is out of range, getOrNull yields null and the !! throws.
            session.state.presets.getOrNull(GameSettings.customIndex(session.state, id))!!
        }
        GameSettings.validateAll(session.definition, preset.values)
        session.state.selected = id
        GameSettings.publish(session, preset.values, preset.values.keys, preset.layout)
        return GameSettings.snapshot(session)
    }
}
