package com.dorritec.lander

import android.content.Context

import androidx.compose.runtime.MutableState
import com.dorritec.lander.net.LauncherApi

internal class SaveCredentialsAndNavigate(
    private val activity: LoginActivity,
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(user: String) {
        // Only the password's hash is kept (what LauncherApi sends); a plain one saved before goes.
        val passwordHash = LauncherApi.hashPassword(password.value.trim())
        // apply() writes asynchronously, so navigation does not wait for the disk write.
        activity.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE).edit()
            .putString("username", user)
            .putString("password_hash", passwordHash)
            .remove("password")
            .apply()
        activity.navigateToMain(user, passwordHash)
    }
}
