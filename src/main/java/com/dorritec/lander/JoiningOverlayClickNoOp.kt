/*
 * A shared function object whose invoke does nothing and returns Unit.
 */
package com.dorritec.lander

internal object JoiningOverlayClickNoOp : () -> Unit {
    override fun invoke() = Unit
}
