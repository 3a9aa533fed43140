/*
 * Creates a new mutable page index starting at page 0 on every call.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object InitialLayoutPage : Function0<MutableIntState> {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
