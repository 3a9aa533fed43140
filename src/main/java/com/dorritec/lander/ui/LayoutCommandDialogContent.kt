/*
 * Renders the body of a modal editor for the command string bound to one layout button. The caller
 * owns all state: it holds `command`, works out `validationError` and `byteCount`, and supplies
 * the save and dismiss callbacks. This composable reads those values and passes edits, saves and
 * keyboard submits on to helper functions. A fixed header row sits above a scrolling area that
 * holds the text field and help notes. The `landscape` flag trims vertical padding and limits the
 * field to one line.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.game.layout.LayoutButton

/**
 * Small modal editor for layout button commands.
 */
@Composable
internal fun LayoutCommandDialogContent(
    landscape: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    command: MutableState<String>,
    validationError: String?,
    button: LayoutButton,
    byteCount: Int,
) {
    // Landscape drops the vertical padding to zero, likely to save height when the screen is
    // short.
    Column(modifier = Modifier.padding(
        horizontal = 16.dp,
        vertical = if (landscape) 0.dp else 8.dp
    )) {
        // The header stays outside the scrolling column, so the title and action buttons remain
        // visible however long the help text grows.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weight of 1f makes the title take all the width the buttons leave, which pushes
            // both buttons to the end of the row.
            Text(
                "自定义命令",
                modifier = Modifier.weight(1f),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            TextButton(
                onClick = onDismiss,
                content = { dismissButtonLabel() }
            )
            // Saving is disabled whenever the caller reports a validation error, so this button
            // can only send a command that passed the caller's check.
            TextButton(
                onClick = { saveCommand(onSave, command) },
                enabled = validationError == null,
                content = { saveButtonLabel() }
            )
        }

        // Inside the outer Column, the weight of 1f gives this area the height left below the
        // header, and verticalScroll lets its content scroll within that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The field stays in its error state while `validationError` is non-null. Its
            // supporting text receives both `byteCount` and the error, so the caller decides what
            // message shows under the field.
            OutlinedTextField(
                value = command.value,
                onValueChange = { commandEdited(command, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(properties = commandFieldSemantics),
                textStyle = LocalTextStyle.current.copy(
                    fontFamily = FontFamily.Monospace
                ),
                label = { commandLabel() },
                supportingText = {
                    validationMessage(byteCount, validationError)
                },
                isError = validationError != null,
                keyboardOptions = KeyboardOptions(
                    // Commands are entered verbatim: no auto-capitalization
                    // or auto-correct.
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        commandSubmitted(validationError, onSave, command)
                    }
                ),
                // Single line in landscape; two to five lines in portrait.
                singleLine = landscape,
                maxLines = if (landscape) 1 else 5,
                minLines = if (landscape) 1 else 2
            )
            // Names the button being edited, so the user can tell which layout button the command
            // belongs to.
            Text(
                "正在编辑：${button.layoutButtonTitle()}",
                color = com.dorritec.lander.ui.theme.textSecondary,
                fontSize = 12.sp
            )
            // Tells the user to separate several commands with an ASCII semicolon, and that an
            // empty value runs no command.
            Text(
                "多条命令用英文分号 ; 分隔，例如 slot1; slot2。留空时不执行命令。",
                color = com.dorritec.lander.ui.theme.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            // Warns that a hold action must be entered on its own with no leading space. Combining
            // hold actions needs matched plus and minus aliases, or releasing the button may not
            // stop them.
            Text(
                "按住动作（如 +attack）请单独填写，前面不要留空格。组合多个按住动作需使用成对的 +别名 / -别名，否则松手可能无法停止。",
                color = com.dorritec.lander.ui.theme.textMuted,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
            // The bottom padding keeps this last note clear of the dialog's lower edge when the
            // area is scrolled to the end.
            Text(
                "应用到按钮后，点击“保存并应用”即可在下次进入游戏时使用。",
                color = com.dorritec.lander.ui.theme.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
    }
}
