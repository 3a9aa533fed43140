/*
 * Composable label that shows a setting field's range, running its min and max each through
 * formatNumber.
 */
package com.dorritec.lander.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorritec.lander.game.settings.SettingField

internal class NumberEntryRangeLabel(
    private val field: SettingField,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("范围 ${field.min?.let(::formatNumber)} – ${field.max?.let(::formatNumber)}")
    }
}
