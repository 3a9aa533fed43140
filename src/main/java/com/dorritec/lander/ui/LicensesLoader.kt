/*
 * Builds the licenses dialog text from every asset under licenses, sorted by name and joined with
 * a separator line.
 */
package com.dorritec.lander.ui

import android.content.Context

import java.io.IOException

internal suspend fun loadLicenses(context: Context): String =
    try {
        val files = context.assets.list("licenses")?.sorted().orEmpty()
        if (files.isEmpty()) {
            "暂无许可文件"
        } else {
            files.joinToString("\n\n────────────────\n\n", transform = LicenseFileText(context))
        }
    } catch (_: IOException) {
        "许可文件暂时无法读取，请重新打开。"
    }
