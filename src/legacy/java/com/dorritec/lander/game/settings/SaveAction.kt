/*
 * Saves loose setting changes without a preset: validates them, clears the preset selection,
 * publishes them with no layout and returns a snapshot.
 */
package com.dorritec.lander.game.settings

private class SaveAction(private val values: Map<String, String>) : (GameSettings.Session) -> SettingsSnapshot {
    override fun invoke(session: GameSettings.Session): SettingsSnapshot {
        val changed = GameSettings.validatedChanges(session, values)
        session.state.selected = null
        GameSettings.publish(session, changed, values.keys, null)
        return GameSettings.snapshot(session)
    }
}
