/*
 * Zero-argument callback that forwards each invocation to the held LoginActivity's
 * startDownloadAndInstall method, returning nothing.
 */
package com.dorritec.lander

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class StartDownloadAndInstallAction(private val activity: LoginActivity) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        activity.startDownloadAndInstall()
    }
}
