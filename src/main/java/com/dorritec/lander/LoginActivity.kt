/*
 * Runs the sign-in and registration screen the app starts on. onCreate reads saved credentials
 * from the dorritec_login preferences and starts an AppUpdates check; once no update is pending
 * and both saved values are present, it passes them to MainActivity and finishes. Otherwise
 * AuthScreen keeps its field text, mode and flags in remembered MutableState holders and hands
 * those holders to action objects created once per composition. authSubmit, reached directly or
 * through the top-level submit, checks the input and calls LauncherApi. It then shows the
 * registration result or continues a login through SaveCredentialsAndNavigate.
 */
package com.dorritec.lander

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dorritec.lander.net.LauncherApi
import com.dorritec.lander.ui.AppUpdateDialog
import com.dorritec.lander.ui.components.BrandLogo
import com.dorritec.lander.ui.theme.DorritecLanderTheme
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.darkBg
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.dividerColor
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.update.AppUpdates

/**
 * The launcher activity: signs a player in or registers an account. With saved credentials it
 * checks for an app update and then continues straight to MainActivity.
 */
class LoginActivity : ComponentActivity() {

    /**
     * lazy delays construction until first use, which is the check in onCreate, so AppUpdates
     * receives an activity that is already being created.
     */
    private val updates by lazy { AppUpdates(this) }

    /** The update dialog's visibility; setting it to false dismisses the update through AppUpdates. */
    internal val showUpdateDialog: MutableState<Boolean> = object : MutableState<Boolean> {
        // Reads go straight to AppUpdates, so the dialog follows its state; setting true is
        // ignored, and only AppUpdates can make the dialog appear.
        override var value: Boolean
            get() = updates.showDialog
            set(show) { if (!show) updates.dismiss() }
        // The destructuring parts let callers write val (shown, setShown) = showUpdateDialog like
        // any other Compose state.
        override fun component1() = value
        // The setter lambda goes through value, so calling it with false also dismisses through
        // AppUpdates.
        override fun component2(): (Boolean) -> Unit = { value = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("dorritec_login", MODE_PRIVATE)
        // A missing key and a stored empty string both end up as "", and either one keeps the app
        // on the login screen.
        val username = prefs.getString("username", "") ?: ""
        val passwordHash = prefs.getString("password_hash", "") ?: ""
        // The launch continues (with saved credentials: into MainActivity) once no update is
        // pending, i.e. after the check or after the update dialog is dismissed.
        updates.check(onNoUpdate = { if (username.isNotEmpty() && passwordHash.isNotEmpty()) navigateToMain(username, passwordHash) })
        // The content is set right after the check starts, so the form is present while the update
        // result is still pending.
        setContent { DorritecLanderTheme { LoginContent(this)() } }
    }

    fun startDownloadAndInstall() = updates.downloadAndInstall()

    /**
     * finish() removes the login screen from the back stack, so Back from MainActivity does not
     * return here.
     */
    fun navigateToMain(username: String, passwordHash: String) {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("username", username)
                .putExtra("password_hash", passwordHash)
        )
        finish()
    }

    /**
     * Every piece of form state lives in a remembered MutableState, so it survives recomposition.
     * The action objects below hold the state holders rather than copies of their values, so each
     * action reads the current text when it runs.
     */
    @Composable
    fun AuthScreen() {
        val username = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val confirmPassword = remember { mutableStateOf("") }
        val errorMsg = remember { mutableStateOf("") }
        val successMsg = remember { mutableStateOf("") }
        val isRegisterMode = remember { mutableStateOf(false) }
        val isLoading = remember { mutableStateOf(false) }
        val showPassword = remember { mutableStateOf(false) }
        val focusManager = LocalFocusManager.current

        // This is recomputed on every recomposition, so changing showPassword masks or unmasks
        // both the password field and the confirm field, which receives the same transformation.
        val passwordTransformation =
            if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation()
        // One colour set is shared by all three fields, including the confirm field drawn by
        // AuthScreenForm.
        val fieldColors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            focusedContainerColor = darkCard,
            unfocusedContainerColor = darkCard,
            cursorColor = accentAmber,
            focusedBorderColor = accentAmber,
            unfocusedBorderColor = dividerColor,
        )
        // remember without keys builds this action once for the composition; because it holds the
        // same state holders, it never goes stale.
        val onSubmitKey = remember {
            AuthScreenSubmitAction(
                focusManager, this, username, password, errorMsg,
                isRegisterMode, confirmPassword, isLoading, successMsg
            )
        }

        // The dialog uses the same AppUpdates instance that onCreate checks with, so the dialog
        // and the launch continuation follow one update state.
        AppUpdateDialog(updates)
        Box(Modifier.fillMaxSize().background(darkBg), contentAlignment = Alignment.Center) {
            // The column is capped at 420 dp wide, so on wide screens the form stays narrow and
            // centred.
            Column(
                Modifier.widthIn(max = 420.dp).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandLogo(size = 64.dp)
                Spacer(Modifier.height(24.dp))
                // The field is disabled while isLoading is true, so the username cannot change
                // while a request built from it is in flight.
                OutlinedTextField(
                    value = username.value,
                    onValueChange = remember { AuthScreenUsernameChange(username, errorMsg, successMsg) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value,
                    placeholder = { Text("Username") },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                )
                Spacer(Modifier.height(12.dp))
                // The IME action depends on the mode. In login mode Done triggers onSubmitKey. In
                // register mode Next has no handler here, so the keyboard's default focus move
                // reaches the confirm field.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = remember { AuthScreenPasswordChange(password, errorMsg, successMsg) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value,
                    placeholder = { Text("Password") },
                    leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                    trailingIcon = { VisibilityToggleButton(showPassword, isLoading)() },
                    visualTransformation = passwordTransformation,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = if (isRegisterMode.value) ImeAction.Next else ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = onSubmitKey),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors,
                )
                // The confirm field exists only in register mode; it gets the same state holders
                // and submit inputs as the main form.
                AnimatedVisibility(visible = isRegisterMode.value) {
                    AuthScreenForm(
                        passwordTransformation, fieldColors, confirmPassword, focusManager, this@LoginActivity,
                        username, password, errorMsg, isRegisterMode, isLoading, successMsg
                    )(this)
                }
                // An empty string hides the banner, so authSubmit clears the message just by
                // setting it to "".
                AnimatedVisibility(visible = errorMsg.value.isNotEmpty()) { AuthScreenErrorMessage(errorMsg)(this) }
                AnimatedVisibility(visible = successMsg.value.isNotEmpty()) { AuthScreenSuccessMessage(successMsg)(this) }
                Spacer(Modifier.height(24.dp))
                // The button stays disabled after a submit until a callback sets isLoading back to
                // false; a successful login never resets it.
                Button(
                    onClick = remember {
                        AuthSubmitAction(
                            focusManager, this@LoginActivity, username, password, errorMsg,
                            isRegisterMode, confirmPassword, isLoading, successMsg
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !isLoading.value,
                    shape = RoundedCornerShape(12.dp),
                ) { AuthButtonLabel(isLoading, isRegisterMode)(this) }
                Spacer(Modifier.height(8.dp))
                // Switching is blocked while loading, so the mode cannot change under a request
                // that is in flight.
                TextButton(
                    onClick = remember { SwitchModeAction(isRegisterMode, errorMsg, successMsg, confirmPassword) },
                    enabled = !isLoading.value,
                ) { SwitchModeLabel(isRegisterMode)(this) }
            }
        }
    }

    /**
     * Plain accessors that only read or write a MutableState's value.
     */
    companion object {
        fun getAuthErrorMsg(state: MutableState<String>): String = state.value
        fun getAuthSuccessMsg(state: MutableState<String>): String = state.value
        fun getAuthConfirmPassword(state: MutableState<String>): String = state.value
        fun getAuthIsLoading(state: MutableState<Boolean>): Boolean = state.value
        fun setAuthConfirmPassword(state: MutableState<String>, value: String) { state.value = value }
        fun setAuthErrorMsg(state: MutableState<String>, value: String) { state.value = value }
        fun setAuthSuccessMsg(state: MutableState<String>, value: String) { state.value = value }
        fun setAuthPassword(state: MutableState<String>, value: String) { state.value = value }
        fun setAuthUsername(state: MutableState<String>, value: String) { state.value = value }

        /**
         * Checks the fields, then logs in (saving the credentials and opening MainActivity) or
         * registers through LauncherApi. A check that fails shows its message and sends nothing.
         */
        fun authSubmit(
            focusManager: FocusManager,
            activity: LoginActivity,
            usernameState: MutableState<String>,
            passwordState: MutableState<String>,
            errorMsgState: MutableState<String>,
            isRegisterModeState: MutableState<Boolean>,
            confirmPasswordState: MutableState<String>,
            isLoadingState: MutableState<Boolean>,
            successMsgState: MutableState<String>,
        ) {
            // Focus leaves the text fields before validation, so the keyboard is not left on a
            // field while the request runs.
            focusManager.clearFocus()
            // Both values are trimmed, so "  bob " is checked and sent as "bob"; a password of
            // only spaces counts as empty.
            val user = usernameState.value.trim()
            val pass = passwordState.value.trim()
            // The success message is cleared on every submit, so an earlier registration message
            // does not stay beside a new error.
            successMsgState.value = ""
            // The empty-field check comes first. The confirm check applies only in register mode
            // and also compares trimmed text, so a password "abc" and a confirmation "abc " match.
            errorMsgState.value = when {
                user.isEmpty() || pass.isEmpty() -> "请输入用户名和密码"
                isRegisterModeState.value && confirmPasswordState.value.trim() != pass -> "两次输入的密码不一致"
                else -> ""
            }
            // A failed check returns before isLoading is set, so the form stays editable and no
            // request is sent.
            if (errorMsgState.value.isNotEmpty()) return
            // Setting this disables every field and button until one of the callbacks below clears
            // it.
            isLoadingState.value = true
            // A new LauncherApi is built for each submission from the trimmed values and the
            // application context.
            val api = LauncherApi(activity.applicationContext, user, pass)
            // Both modes share this error path: loading ends and the message replaces any earlier
            // one.
            val onError: (String) -> Unit = { isLoadingState.value = false; errorMsgState.value = it }
            if (isRegisterModeState.value) {
                // A successful registration leaves the form in register mode with its fields
                // filled in, and shows only the returned message.
                api.register({ isLoadingState.value = false; successMsgState.value = it }, onError)
            } else {
                // On a successful login isLoading stays true, because the success handler leads
                // away from this screen.
                api.login(SaveCredentialsAndNavigate(activity, passwordState), onError)
            }
        }
    }
}

/** The submit action under its positional name; the same behaviour as [LoginActivity.authSubmit]. */
internal fun submit(
    focusManager: FocusManager,
    activity: LoginActivity,
    username: MutableState<String>,
    password: MutableState<String>,
    errorMsg: MutableState<String>,
    isRegisterMode: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    isLoading: MutableState<Boolean>,
    successMsg: MutableState<String>,
) = LoginActivity.authSubmit(
    focusManager, activity, username, password, errorMsg, isRegisterMode, confirmPassword, isLoading, successMsg
)
