package com.dorritec.lander

/**
 * A no-op action for a callback that must be supplied but has nothing to do.
 */
internal object MainActivityServerListScreenClosure16x1x1x5 : () -> Unit {
    override fun invoke() = Unit
}
