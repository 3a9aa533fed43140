/*
 * Checks a remote endpoint for a newer app version and keeps the Compose-observable state behind
 * an update dialog, its download progress and the installer launch. check posts the client version
 * on the IO dispatcher, then either reports the app as up to date or fills version, message, force
 * and downloadUrl and opens the dialog. downloadAndInstall gets the APK from downloadApk and
 * passes it to the package installer through a FileProvider URI. The callback that check stores as
 * onContinue resumes the caller's launch flow after an up-to-date result, a failed check, a
 * dismissed dialog or the user's return from the installer.
 */
package com.dorritec.lander.update

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.eventFlow
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The activity supplies the coroutine scope, toasts and installer intent; progress and
 * progressText have internal setters, so other code in the module that holds this instance can
 * update them.
 */
class AppUpdates(internal val activity: ComponentActivity) {

    var checking by mutableStateOf(false); private set
    var status by mutableStateOf("点击检查新版本"); private set
    var showDialog by mutableStateOf(false); private set
    var version by mutableStateOf(""); private set
    var message by mutableStateOf(""); private set
    var force by mutableStateOf(false); private set
    var downloading by mutableStateOf(false); private set
    var progress by mutableFloatStateOf(0f); internal set
    var progressText by mutableStateOf(""); internal set
    var failure by mutableStateOf(""); private set

    internal var downloadUrl = ""
    private var onContinue: () -> Unit = {}

    fun check(interactive: Boolean = false, onNoUpdate: () -> Unit = {}) {
        // Guards against a second call replacing the pending onContinue while a check runs or its
        // dialog is open.
        if (checking || downloading || showDialog) return
        checking = true; status = "正在检查更新…"; onContinue = onNoUpdate
        activity.lifecycleScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    val connection = URL(UPDATE_URL).openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Both timeouts are in milliseconds, so a stalled server ends in the
                        // generic failure branch.
                        connection.doOutput = true; connection.connectTimeout = 8000; connection.readTimeout = 8000
                        JSONObject().put("ClientVersion", 30008).put("Platform", "android")
                            .also { req -> connection.outputStream.bufferedWriter().use { it.write(req.toString()) } }
                        connection.inputStream.bufferedReader().use { it.readText() }
                            .let(::JSONObject)
                            .let { response ->
                                if (!response.optBoolean("ok")) throw IOException(response.optString("msg", "更新接口返回错误"))
                                response.getJSONObject("data")
                            }
                    } finally {
                        // Runs whether parsing succeeds or throws.
                        connection.disconnect()
                    }
                }
                // isNewest defaults to true, so a data object without that field counts as up to
                // date.
                if (json.optBoolean("isNewest", true)) {
                    status = "已是最新版本"
                    if (interactive) toast(status)
                    continueLaunch(); return@launch
                }
                // An empty or invalid updateUrl fails the whole check before any dialog state is
                // set, so the dialog never opens without an address that requireDownloadUrl
                // accepted.
                val nextUrl = json.optString("updateUrl").trim().also {
                    if (it.isEmpty()) throw IOException("新版本暂未提供下载地址")
                    requireDownloadUrl(it)
                }
                version = json.optString("newestVersion"); message = json.optString("msg")
                downloadUrl = nextUrl; force = json.optBoolean("forceUpdate")
                // Clears the results of any earlier download attempt before the dialog is shown.
                failure = ""; progress = 0f; progressText = ""; status = "发现新版本 $version"; showDialog = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status = "检查失败，请点击重试"
                if (interactive) toast("检查更新失败：${error.message}")
                continueLaunch()
            } finally {
                checking = false
            }
        }
    }

    fun dismiss() {
        // A forced update cannot be dismissed, and neither can a dialog whose download is running.
        if (force || downloading) return
        showDialog = false
        continueLaunch()
    }

    // Runs the pending callback at most once; it is cleared before being invoked.
    private fun continueLaunch() {
        val callback = onContinue
        onContinue = {}
        callback()
    }

    fun downloadAndInstall() {
        // downloadUrl is filled only just before check opens the dialog.
        if (downloading || !showDialog) return
        downloading = true; failure = ""; progress = 0f; progressText = "准备下载…"
        activity.lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) { downloadApk(this@AppUpdates) }
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
                activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI served by this app's
                    // provider.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                })
                progress = 1f; progressText = "下载完成"
                // For a forced update the dialog stays open and onContinue is not run, so the
                // launch does not go on.
                if (!force) {
                    showDialog = false
                    // The pending launch goes on once the user is back from the installer (say,
                    // after cancelling it): after the next pause, at the next resume.
                    activity.lifecycleScope.launch {
                        // Adding the observer replays events up to the current state, ON_RESUME
                        // for a resumed activity, so without dropWhile the first call would match
                        // at once.
                        activity.lifecycle.eventFlow.dropWhile { it != Lifecycle.Event.ON_PAUSE }
                            .first { it == Lifecycle.Event.ON_RESUME }
                        continueLaunch()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // downloading is cleared in finally, so the dialog's download can be retried.
                failure = error.message ?: "下载或安装未完成，请重试"
            } finally {
                downloading = false
            }
        }
    }

    /**
     * The URL constructor already throws MalformedURLException, an IOException, for text it cannot
     * parse.
     */
    internal fun requireDownloadUrl(value: String): URL = URL(value).also {
        if (it.protocol !in listOf("https", "http") || it.host.isNullOrBlank()) throw IOException("下载地址无效")
    }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    companion object {
        private val AppUpdates.UPDATE_URL get() = com.dorritec.lander.net.LauncherApi.baseUrl(activity) + "/API/v2/CheckVersion.ashx"
    }
}
