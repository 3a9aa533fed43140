package com.dorritec.lander.ui

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.textSecondary

import java.io.File

// Absolute path of the game data directory shown in the profile files dialog.
private class ProfileFilesPathText(private val context: Context) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This is the app-private files directory, so the path differs per install and user.
        val cstrikeDir = File(context.filesDir, "cs16-userdata/cstrike").absolutePath
        Text(
            text = cstrikeDir,
            color = textSecondary,
            fontSize = 12.sp,
        )
    }
}
