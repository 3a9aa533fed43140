package com.dorritec.lander

import android.content.Context
import android.content.Intent

/**
 * Clears every key in the "dorritec_login" preferences, not only credentials, then switches to the
 * login screen.
 */
internal class SignOutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // apply() writes asynchronously, so prefs are cleared in memory before login starts.
        activity.getSharedPreferences("dorritec_login", Context.MODE_PRIVATE).edit().clear().apply()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        // Finishing removes MainActivity so back cannot return to it after logout.
        activity.finish()
    }
}
