package com.dorritec.lander

/**
 * Shared callback that does nothing, for places that need a no-argument action.
 */
internal object ServerListNoOp : () -> Unit {
    override fun invoke() = Unit
}
