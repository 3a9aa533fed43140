/*
 * Builds the confirm-password field as a composable lambda that takes an AnimatedVisibilityScope,
 * so it can serve as animated content. Typing writes the confirm-password state and blanks both
 * the error and success messages. Pressing the keyboard's Done action hands the focus manager, the
 * activity and all seven shared MutableState holders to LoginActivity.authSubmit, the same call
 * AuthScreenSubmitAction makes. The field's text, enabled flag and messages are all read back from
 * those shared holders, so the screen stays in step with whatever the other AuthScreen classes
 * write.
 */
package com.dorritec.lander

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: every MutableState is supplied by the caller and shared with the
 * other AuthScreen classes, so writes made here are seen by the message composables and the submit
 * path.
 */
class AuthScreenForm(
    private val passwordTransformation: VisualTransformation,
    private val fieldColors: TextFieldColors,
    private val confirmPasswordState: MutableState<String>,
    private val focusManager: FocusManager,
    private val activity: LoginActivity,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val errorMsgState: MutableState<String>,
    private val isRegisterModeState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val successMsgState: MutableState<String>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(12.dp))

            // The field shows whatever confirmPasswordState holds, so it only changes when that
            // state is written; remember keeps one change-handler instance across recompositions
            // instead of building a new lambda each time. It is disabled while the loading flag is
            // true, which blocks edits until that flag is cleared.
            OutlinedTextField(
                value = LoginActivity.getAuthConfirmPassword(confirmPasswordState),
                onValueChange = remember {
                    { value: String ->
                        LoginActivity.setAuthConfirmPassword(confirmPasswordState, value)
                        // Clearing both messages on every keystroke keeps an earlier result from
                        // sitting beside edited input.
                        LoginActivity.setAuthErrorMsg(errorMsgState, "")
                        LoginActivity.setAuthSuccessMsg(successMsgState, "")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !LoginActivity.getAuthIsLoading(isLoadingState),
                placeholder = { Text("Confirm password") },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                visualTransformation = passwordTransformation,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        LoginActivity.authSubmit(
                            focusManager = focusManager,
                            activity = activity,
                            usernameState = usernameState,
                            passwordState = passwordState,
                            errorMsgState = errorMsgState,
                            isRegisterModeState = isRegisterModeState,
                            confirmPasswordState = confirmPasswordState,
                            isLoadingState = isLoadingState,
                            successMsgState = successMsgState,
                        )
                    }
                ),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
            )
        }
    }
}
