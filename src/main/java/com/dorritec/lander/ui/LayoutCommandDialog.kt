/*
 * Shows a dialog for editing the command string of one layout button. The text lives in saveable
 * state keyed by the button id. On each change it is validated through LayoutCodec and measured in
 * UTF-8 bytes. Those results, the state and both callbacks go to LayoutCommandDialogContent. The
 * dialog draws its own full-screen box so that it can center a card capped at 600dp above the
 * system bars and keyboard.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorritec.lander.game.layout.LayoutButton
import com.dorritec.lander.game.layout.LayoutCodec
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.dividerColor

/**
 * Dialog for editing the command bound to a layout button; the command is
 * validated on every change and its UTF-8 size is shown.
 */
@Composable
fun LayoutCommandDialog(
    button: LayoutButton,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Keying on button.id keeps the edited text across recreation, while opening the dialog for
    // another button starts again from that button's stored command.
    val commandState = rememberSaveable(button.id) { mutableStateOf(button.command) }
    val command by commandState
    // Validation reports a bad command by throwing, so runCatching turns the exception message
    // into the error text; the result is null when the command passes.
    val validationError = remember(command) {
        runCatching { LayoutCodec.validateButtonCommand(command) }.exceptionOrNull()?.message
    }
    // This counts bytes, not characters: "é" is one character but two UTF-8 bytes.
    val byteCount = remember(command) { command.toByteArray(Charsets.UTF_8).size }
    val configuration = LocalConfiguration.current
    // A square screen counts as portrait here.
    val landscape = configuration.screenWidthDp > configuration.screenHeightDp

    // With decorFitsSystemWindows off, the window extends behind the system bars, which is why the
    // Box below adds bar and keyboard insets itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Landscape drops the vertical margin to keep as much height as possible once the keyboard
        // is open.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .padding(horizontal = 12.dp, vertical = if (landscape) 0.dp else 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The card fills narrow screens but stops growing at 600dp on wide ones.
            Surface(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = darkCard,
                border = BorderStroke(1.dp, dividerColor)
            ) {
                // The mutable state itself is passed, not its value, so edits made inside the
                // content update command and re-run the validation and byte count above.
                LayoutCommandDialogContent(landscape, onDismiss, onSave, commandState, validationError, button, byteCount)
            }
        }
    }
}
