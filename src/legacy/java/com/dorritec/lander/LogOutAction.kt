/*
 * Function object that calls the activity's onLauncherLogOut when invoked.
 */
package com.dorritec.lander

    internal class LogOutAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.onLauncherLogOut()
        }
    }
