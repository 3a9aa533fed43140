/*
 * Callback that writes true into the shared showLicenses state, so its readers recompose.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class ShowLicensesAction(private val showLicenses: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLicenses.value = true
    }
}
