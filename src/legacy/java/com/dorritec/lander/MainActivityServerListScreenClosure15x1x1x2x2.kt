package com.dorritec.lander

import android.content.Intent

/**
 * Click handler that opens InstallClientActivity on top of MainActivity, which stays on the back
 * stack.
 */
internal class MainActivityServerListScreenClosure15x1x1x2x2(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, InstallClientActivity::class.java))
    }
}
