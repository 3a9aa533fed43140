/*
 * Streams the update APK from the URL checked by requireDownloadUrl into a partial file under
 * filesDir/download, posting progress to updates on the main thread at most every 100 ms. After
 * the stream ends, an empty body or a byte count differing from a known Content-Length raises
 * IOException. Otherwise the partial file is renamed to update.apk and returned. The finally block
 * disconnects and deletes any leftover partial file, so failure or cancellation leaves no .part
 * behind.
 */
package com.dorritec.lander.update

import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** 流式下载，返回下载完成的 APK 文件（filesDir/download/update.apk）；失败或不完整时抛异常 / 删临时文件 */
 suspend fun CoroutineScope.downloadApk(updates: AppUpdates): File {
    val conn = updates.requireDownloadUrl(updates.downloadUrl).openConnection() as HttpURLConnection
    val dir = File(updates.activity.filesDir, "download")
    dir.mkdirs()
    val tmp = File(dir, "update.apk.part")
    try {
        // Timeouts are set before contentLengthLong is read, because that read opens the
        // connection.
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        // Is -1 when the server sends no length; then progress stays 0 and only the downloaded
        // size is shown.
        val total = conn.contentLengthLong
        var downloaded = 0L
        var lastProgressAt = 0L
        conn.inputStream.use { input ->
            FileOutputStream(tmp).use { out ->
                val buf = ByteArray(32 * 1024)
                while (true) {
                    // Throws on cancellation, which runs the finally block and removes the partial
                    // file.
                    ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    downloaded += n
                    val now = System.currentTimeMillis()
                    if (now - lastProgressAt >= 100) {
                        lastProgressAt = now
                        withContext(Dispatchers.Main) {
                            // For example, 5 MB of 20 MB gives 0.25; coerceIn caps overshoot when
                            // the server sends more than declared.
                            updates.progress = if (total > 0) {
                                (downloaded.toFloat() / total).coerceIn(0f, 1f)
                            } else {
                                0f
                            }
                            updates.progressText = if (total > 0) {
                                "${downloaded / 1024 / 1024} MB / ${total / 1024 / 1024} MB"
                            } else {
                                "${downloaded / 1024 / 1024} MB"
                            }
                        }
                    }
                }
            }
        }

        // 完整性校验：实收字节与 Content-Length 一致
        if (downloaded == 0L || (total > 0 && downloaded != total)) {
            throw IOException("下载不完整，请重试")
        }

        val apk = File(dir, "update.apk")
        // Replaces any existing update.apk in one step, since both paths share a directory.
        Os.rename(tmp.absolutePath, apk.absolutePath)
        return apk
    } finally {
        conn.disconnect()
        tmp.delete() // 成功时已 rename，此处为空操作
    }
}
