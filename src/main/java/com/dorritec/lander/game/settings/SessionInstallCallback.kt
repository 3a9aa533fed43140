/*
 * Internal no-op callback; calling it with any Int has no effect.
 */
package com.dorritec.lander.game.settings

internal object SessionInstallCallback : (Int) -> Unit {
    override fun invoke(value: Int) = Unit
}
