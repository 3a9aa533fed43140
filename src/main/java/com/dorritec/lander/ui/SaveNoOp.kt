/*
 * A () -> Unit save callback that does nothing when invoked.
 */
package com.dorritec.lander.ui

internal object SaveNoOp : () -> Unit {
    override fun invoke() = Unit
}
