/*
 * Function object that forwards each call to AppUpdates.downloadAndInstall, usable wherever a ()
 * -> Unit is expected.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.update.AppUpdates

internal class DownloadAndInstallAction(
    private val updates: AppUpdates,
) : () -> Unit {
    override fun invoke() {
        updates.downloadAndInstall()
    }
}
