/*
 * Draws the game settings screen from a SettingsWorkspaceState. It has a header with an optional
 * back arrow and links to layouts and the assistant, a line for the workspace error, and a spinner
 * until a snapshot exists. Once the snapshot exists, it shows a lazy list of setting cards grouped
 * by category, and a discard/save bar appears while the workspace is dirty. Every setting value
 * travels as a string. A toggle writes "1" or "0" in place, a choice picks an option value in a
 * dialog, and any other type goes through a number dialog. That dialog checks the field's range
 * and normalizes the text with formatNumber before passing it on through onChange.
 */
package com.dorritec.lander.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.game.settings.SettingField
import com.dorritec.lander.ui.components.ListRow
import com.dorritec.lander.ui.components.MessageToast
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.accentRed
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.textMuted
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary
import java.math.BigDecimal

/** The settings workspace, kept for as long as the composition that remembers it. */
@Composable
fun rememberSettingsWorkspace(context: Context): SettingsWorkspaceState {
    val scope = rememberCoroutineScope()
    // Keyed on context and scope, so a new context or a new composition scope builds a fresh
    // workspace, and the old one's state is left behind.
    return remember(context, scope) { SettingsWorkspaceState(context, scope) }
}

/**
 * The game settings by category. showBack adds a back arrow for hosts without their own
 * navigation (the launcher's tab bar already leads back, so it passes false).
 */
@Composable
fun SettingsTab(
    pad: PaddingValues,
    state: SettingsWorkspaceState,
    showBack: Boolean,
    onBack: () -> Unit,
    onLayouts: () -> Unit,
    onAiChat: () -> Unit,
) {
    // The workspace's message goes to the toast together with messageShown as its callback.
    MessageToast(state.message, state::messageShown)
    // Read once into a local so the null check below smart-casts it, and so both branches see the
    // same value within this composition.
    val snapshot = state.snapshot

    Column(Modifier.fillMaxSize().padding(pad)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showBack) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textPrimary)
                }
            }
            // The weight pushes the two text buttons to the row's end; the back arrow, when
            // present, sits before the title.
            Text("游戏设置", Modifier.weight(1f).padding(start = 8.dp), color = textPrimary,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onLayouts) { Text("操作布局", color = accentAmber) }
            TextButton(onClick = onAiChat) { Text("AI 助手", color = accentAmber) }
        }
        // The error line is independent of the snapshot, so it can show above a loaded list as
        // well as above the spinner.
        if (state.error.isNotEmpty()) {
            Text(state.error, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = accentRed, fontSize = 13.sp)
        }
        Box(Modifier.weight(1f)) {
            // Without a snapshot the area stays blank unless the workspace is busy, in which case
            // a spinner is centred.
            if (snapshot == null) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    if (state.busy) CircularProgressIndicator(color = accentAmber)
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The category order comes from the schema. A field whose category id matches
                    // no listed category is never shown. Category ids must be unique, because they
                    // form the lazy item keys and a duplicate key is rejected by LazyColumn.
                    snapshot.schema.categories.forEach { category ->
                        val fields = snapshot.schema.fields.filter { it.category == category.id }
                        item(key = "label:" + category.id) { GroupLabelItem(category.title) }
                        // Called directly: the compiled class lacks the generic Function3 bridge, so it
                        // cannot be handed to item() as its content.
                        item(key = "fields:" + category.id) { FieldsCardItem(fields, state)(this) }
                    }
                }
            }
        }
        // The bar exists only while there are unsaved changes. Both buttons are disabled while
        // busy, so neither action can be started again while a save or discard is running.
        if (state.dirty) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedButton(onClick = DiscardSettingsAction(state), Modifier.weight(1f), enabled = !state.busy) {
                    Text("放弃修改")
                }
                Button(onClick = SaveSettingsAction(state), Modifier.weight(1f), enabled = !state.busy) {
                    Text("保存设置")
                }
            }
        }
    }
}

/** One setting: a toggle switches in place, a number or a choice opens its dialog. */
@Composable
fun SettingRow(field: SettingField, value: String, enabled: Boolean, onChange: (String) -> Unit) {
    // Whether this row's dialog is open; it is remembered per row and starts closed.
    var editing by remember { mutableStateOf(false) }
    // The type is matched as a plain string. Anything other than "toggle" or "choice" is edited as
    // a number.
    when (field.type) {
        "toggle" -> {
            // Only the exact text "1" counts as on; "0", "", "true" and any other value show as
            // off.
            val checked = value == "1"
            // The whole row is the toggleable target, so a tap anywhere flips the value and
            // reports "1" or "0".
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(checked, enabled = enabled, role = Role.Switch) { onChange(if (it) "1" else "0") }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // When disabled, the title is muted to match the inert row.
                    Text(field.title, color = if (enabled) textPrimary else textMuted, fontSize = 15.sp)
                    if (field.description.isNotEmpty()) Text(field.description, color = textSecondary, fontSize = 12.sp)
                }
                Spacer(Modifier.width(12.dp))
                // A null callback leaves the switch display-only; the row's toggleable handles the
                // tap, so it is not handled twice.
                Switch(checked = checked, onCheckedChange = null, enabled = enabled)
            }
        }
        "choice" -> {
            // The trailing text is the title of the option whose value matches. If none matches,
            // the raw value is shown instead, e.g. value "3" with options "1" and "2" shows "3".
            ListRow(
                title = field.title,
                subtitle = field.description.ifEmpty { null },
                trailing = field.options.firstOrNull { it.value == value }?.title ?: value,
                rowEnabled = enabled,
                onClick = { editing = true },
            )
            // Picking an option closes the dialog and then reports the value; the only button is a
            // cancel that just closes it.
            if (editing) {
                AlertDialog(
                    onDismissRequest = { editing = false },
                    title = { Text(field.title) },
                    text = {
                        LazyColumn(
                            Modifier.heightIn(max = 360.dp),
                            content = ChoiceDialogContent(field, { editing = false; onChange(it) }, value),
                        )
                    },
                    confirmButton = { TextButton(onClick = { editing = false }) { Text("取消") } },
                    containerColor = darkCard,
                )
            }
        }
        else -> {
            // The number row shows the stored text as it is; it is normalized only when saved
            // through the dialog.
            ListRow(
                title = field.title,
                subtitle = field.description.ifEmpty { null },
                trailing = value,
                rowEnabled = enabled,
                onClick = { editing = true },
            )
            // Saving closes the dialog before the new text goes to onChange.
            if (editing) NumberEntryDialog(field, value, { editing = false }) { editing = false; onChange(it) }
        }
    }
}

@Composable
private fun NumberEntryDialog(field: SettingField, value: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The text starts from the current value. It is not keyed, so it is reset only because the
    // dialog leaves the composition when closed.
    val input = remember { mutableStateOf(value) }
    // A value that is no number or lies outside the field's range is rejected (null).
    val normalized = input.value.trim().toDoubleOrNull()
        ?.takeIf { it.isFinite() && (field.min == null || it >= field.min) && (field.max == null || it <= field.max) }
        ?.let(::formatNumber)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(field.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The decimal keyboard is only a hint, and pasted text can be anything, so the
                // parse above is what actually validates the input.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = NumberEntryInputHandler(input),
                    singleLine = true,
                    isError = normalized == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                // The range label is built as a composable and invoked directly in place.
                NumberEntryRangeLabel(field)()
            }
        },
        confirmButton = {
            TextButton(onClick = NumberEntryDialogSaveAction(normalized, onSave), enabled = normalized != null) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = darkCard,
    )
}

/** Plain decimal text without trailing zeros or exponent: 1.0 gives "1", 0.350 gives "0.35". */
fun formatNumber(value: Double): String = BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
