/*
 * Shows the loaded license text in a single Text composable, reading it from a State so that a new
 * value recomposes the body.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.textSecondary

// Scrollable plain-text body of the licenses dialog.
private class LicensesDialogContent(private val licenses: State<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading value inside the composable subscribes this body to later changes of the
        // licenses state.
        val text = licenses.value
        // The 420dp height cap comes before verticalScroll, so long text scrolls inside that bound
        // instead of growing the dialog.
        Text(
            text = text,
            color = textSecondary,
            fontSize = 12.sp,
            modifier =
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        )
    }
}
