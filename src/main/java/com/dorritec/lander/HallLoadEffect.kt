/*
 * Runs hall.refresh and then hall.loadNotice once on entering composition; the Unit key keeps
 * recomposition from relaunching it.
 */
package com.dorritec.lander

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.dorritec.lander.ui.HallState

@Composable
internal fun HallLoadEffect(hall: HallState) {
    LaunchedEffect(Unit) {
        hall.refresh()
        hall.loadNotice()
    }
}
