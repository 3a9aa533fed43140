/*
 * Launches InstallClientActivity from the held MainActivity when called as a no-argument function.
 */
package com.dorritec.lander

import android.content.Intent

internal class OpenInstallClientAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, InstallClientActivity::class.java))
    }
}
