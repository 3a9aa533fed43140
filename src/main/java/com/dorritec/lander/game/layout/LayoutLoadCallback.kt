/*
 * No-op callback taking an Int; every call ignores the value.
 */
package com.dorritec.lander.game.layout

private object LayoutLoadCallback : (Int) -> Unit {
    override fun invoke(value: Int) = Unit
}
