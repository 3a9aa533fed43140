/*
 * Function object that asks the activity's updates to check, passing true.
 */
package com.dorritec.lander

    internal class CheckUpdatesAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.updates.check(true)
        }
    }
