package com.dorritec.lander

import android.content.Intent

internal class MainActivityServerListScreenClosure15x1x1x2x4(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Mode 0 is MODE_PRIVATE; apply() writes asynchronously, so prefs are cleared in memory
        // before login starts.
        activity.getSharedPreferences("dorritec_login", 0).edit().clear().apply()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        // Finishing removes MainActivity so back cannot return to it after logout.
        activity.finish()
    }
}
