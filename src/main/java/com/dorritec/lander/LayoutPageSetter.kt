/*
 * Function object that writes each page it receives into the shared layoutPage state.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableIntState

    internal class LayoutPageSetter(private val layoutPage: MutableIntState) : (Int) -> Unit {
        override fun invoke(page: Int) {
            layoutPage.intValue = page
        }
    }
