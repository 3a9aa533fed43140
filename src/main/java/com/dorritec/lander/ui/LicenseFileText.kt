/*
 * Maps a file name in the licenses asset folder to that name, a blank line, and then the file's
 * full text.
 */
package com.dorritec.lander.ui

import android.content.Context

internal class LicenseFileText(private val context: Context) : (String) -> CharSequence {
    override fun invoke(file: String): CharSequence {
        // A missing or unreadable asset throws IOException here, which loadLicenses catches.
        val raw = context.assets.open("licenses/$file").bufferedReader().use { it.readText() }
        return "$file\n\n$raw"
    }
}
