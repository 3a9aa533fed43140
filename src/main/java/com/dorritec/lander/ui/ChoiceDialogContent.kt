/*
 * Renders a setting field's options as radio-button rows inside a lazy list; the class is itself
 * the function that receives the list scope. The option whose value equals the current value
 * appears selected. Selecting an option only reports its value through onSelect, so the caller
 * decides whether to store it.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.game.settings.SettingField

internal class ChoiceDialogContent(
    private val field: SettingField,
    private val onSelect: (String) -> Unit,
    private val value: String,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val options = field.options

        // Each option's value is its item key, so values must be distinct within a field, since a
        // lazy list rejects duplicate keys.
        lazyColumn.items(
            count = options.size,
            key = { options[it].value },
        ) { index ->
            val option = options[index]

            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // The whole row is clickable, so tapping the title selects the option just
                        // as the radio button does.
                        onSelect(option.value)
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = option.value == value,
                    onClick = { onSelect(option.value) },
                )

                Text(option.title, fontSize = 15.sp)
            }
        }
    }
}
