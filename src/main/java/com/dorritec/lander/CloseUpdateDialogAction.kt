/*
 * Zero-argument callback that holds a LoginActivity and clears its showUpdateDialog state whenever
 * invoked.
 */
package com.dorritec.lander

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class CloseUpdateDialogAction(private val activity: LoginActivity) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        // Writing through .value lets any reader of this state see false.
        activity.showUpdateDialog.value = false
    }
}
