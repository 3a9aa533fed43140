/*
 * Renames a custom preset in place, keeping its id, values and layout, then persists state and
 * returns a snapshot.
 */
package com.dorritec.lander.game.settings

private class RenamePresetAction(
    private val id: String,
    private val name: String,
) : (GameSettings.Session) -> SettingsSnapshot {
    override fun invoke(session: GameSettings.Session): SettingsSnapshot {
        val index = GameSettings.customIndex(session.state, id)
        val existing = session.state.presets[index]
        // The list slot gets a copy, so the selection and the other fields stay as they were.
        session.state.presets[index] = existing.copy(
            info = existing.info.copy(name = GameSettings.presetName(session.state, name, id))
        )
        GameSettings.writeState(session)
        return GameSettings.snapshot(session)
    }
}
