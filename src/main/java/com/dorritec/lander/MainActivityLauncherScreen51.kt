package com.dorritec.lander

/**
 * No-op callback for slots that need a handler.
 */
internal object MainActivityLauncherScreen51 : () -> Unit {
    override fun invoke() = Unit
}
