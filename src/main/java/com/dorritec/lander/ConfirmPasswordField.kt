/*
 * Builds the masked confirm-password input as composable content that takes an
 * AnimatedVisibilityScope. The typed text, the loading flag and both messages are MutableStates
 * owned by the caller. The field reads confirmPassword and isLoading, and every edit writes
 * confirmPassword and blanks both messages. The Done key clears focus through the supplied
 * FocusManager, so editing ends there.
 */
package com.dorritec.lander

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorritec.lander.ui.theme.AccentGreen
import com.dorritec.lander.ui.theme.DarkCard
import com.dorritec.lander.ui.theme.DividerColor
import com.dorritec.lander.ui.theme.TextPrimary

/**
 * Holds no state of its own: all five constructor values are shared with the caller, which sees
 * every change the field makes.
 */
internal class ConfirmPasswordField(
    private val confirmPassword: MutableState<String>,
    private val focusManager: FocusManager,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val successMsg: MutableState<String>
    ) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Column {
            // Fixed 16dp gap above the field inside this column.
            Spacer(
                Modifier.height(16.dp)
            )
            // Input is disabled while isLoading is true, so the confirmation cannot change during
            // loading. PasswordVisualTransformation only masks what is drawn, and confirmPassword
            // still holds the plain text.
            OutlinedTextField(
                value = this@ConfirmPasswordField.confirmPassword.value,
                // Updates the confirmation and clears any shown error or success message.
                onValueChange = remember {
                    { value: String ->
                        confirmPassword.value = value
                        // Blanking both messages on each keystroke keeps a result from earlier
                        // input from staying beside the edited text. remember keeps this one
                        // lambda across recompositions.
                        errorMsg.value = ""
                        successMsg.value = ""
                    }
                },
                enabled = !this@ConfirmPasswordField.isLoading.value,
                label = {
                    Text("确认密码")
                },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() }
                ),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = run {
                    // Green cursor and focused border, divider-coloured border when unfocused, and
                    // the primary text colour and dark card container in both states.
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedContainerColor = DarkCard,
                        unfocusedContainerColor = DarkCard,
                        cursorColor = AccentGreen,
                        focusedBorderColor = AccentGreen,
                        unfocusedBorderColor = DividerColor
                    )
                }
            )
        }
    }
}
