/*
 * Opens a fixed web address through an ACTION_VIEW intent, and shows a long toast when no activity
 * can handle it.
 */
package com.dorritec.lander.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

private class OpenWebsiteAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://lander.example")))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "未找到浏览器，请访问 lander.example", Toast.LENGTH_LONG).show()
        }
    }
}
