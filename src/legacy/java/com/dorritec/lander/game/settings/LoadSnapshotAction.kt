/*
 * Returns the session's current snapshot without changing any state.
 */
package com.dorritec.lander.game.settings

private object LoadSnapshotAction : (GameSettings.Session) -> SettingsSnapshot {
    override fun invoke(session: GameSettings.Session): SettingsSnapshot = GameSettings.snapshot(session)
}
