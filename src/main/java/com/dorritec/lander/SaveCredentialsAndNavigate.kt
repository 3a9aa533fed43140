package com.dorritec.lander

import android.content.Context

import androidx.compose.runtime.MutableState

internal class SaveCredentialsAndNavigate(
    private val activity: LoginActivity,
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(user: String) {
        activity.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE).edit()
            .putString("username", user)
            .putString("password", password.value.trim())
            .apply()
        activity.navigateToMain(user, password.value.trim())
    }
}
