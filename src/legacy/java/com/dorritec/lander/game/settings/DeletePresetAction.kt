/*
 * Removes a custom preset by id, clears the selection if it pointed at that preset, persists state
 * and returns a snapshot.
 */
package com.dorritec.lander.game.settings

private class DeletePresetAction(private val id: String) : (GameSettings.Session) -> SettingsSnapshot {
    override fun invoke(session: GameSettings.Session): SettingsSnapshot {
        session.state.presets.removeAt(GameSettings.customIndex(session.state, id))
        if (session.state.selected == id) session.state.selected = null
        GameSettings.writeState(session)
        return GameSettings.snapshot(session)
    }
}
