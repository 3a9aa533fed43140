package com.dorritec.lander.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.dorritec.lander.game.layout.LayoutPreview
import com.dorritec.lander.game.layout.LayoutPreviewStore
import com.dorritec.lander.game.layout.LayoutStore
import com.dorritec.lander.ui.ChatMessage

import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** What the layout list endpoint can do; without marketSearch the list is searched locally. */
data class LayoutCapabilities(val marketSearch: Boolean)

/**
 * The app's client of its backend. Every request is a JSON POST to `<base URL>/API/v2/Xxx.ashx`
 * answered with the envelope `ok`, `msg`, `code`, `data`; the join is one UDP datagram to the game
 * server's ip. The base URL is the one setting [baseUrl] reads (SharedPreferences
 * "launcher_backend", key "base_url").
 *
 * The callback forms run the request off the main thread and deliver every result on [main];
 * a network or server error reaches onError as a message the UI can show.
 */
class LauncherApi(context: Context, val username: String, password: String, passwordIsHash: Boolean = false) {
    /**
     * The application context is kept, so the API object, used from worker threads, does not hold
     * the Activity that created it.
     */
    private val context = context.applicationContext
    val main = Handler(Looper.getMainLooper())

    /** Guards [legacyListCache] while the full list is fetched for a local search. */
    val layoutNetworkLock = Any()

    /** Time of fetching and the full layout list, for servers without search (see FetchLayoutListTask). */
    @Volatile
    var legacyListCache: Pair<Long, List<LayoutItem>>? = null

    /**
     * Null until layoutCapabilities has asked once; after that the stored answer is reused for
     * this instance.
     */
    @Volatile
    private var capabilities: LayoutCapabilities? = null

    /** The chat session the server returned last, so a conversation keeps its context. */
    @Volatile
    private var chatSession: String? = null

    /** The password leaves the device only as its SHA-256 in lowercase hex ([hashPassword]). */
    private val passwordHash = if (passwordIsHash) password else hashPassword(password)

    // ---- basics ----

    /**
     * Blocking POST of [body] (with the account added) to [path]; returns the server's envelope as
     * it came, or throws IOException when the server cannot be reached or answers no JSON.
     */
    @Throws(IOException::class)
    fun postJson(path: String, body: JSONObject, timeoutMs: Int): JSONObject {
        // This adds the account to the caller's own object, so a body used again already carries
        // it. Fields the caller set are kept.
        if (!body.has("username")) body.put("username", username)
        if (!body.has("password")) body.put("password", passwordHash)
        val connection = URL(baseUrl(context) + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.doOutput = true; connection.connectTimeout = timeoutMs; connection.readTimeout = timeoutMs
            connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
            val code = connection.responseCode
            // From HTTP 400 up, the body is read from errorStream, so the server's envelope and
            // its msg still reach the caller. A missing stream gives empty text, which then fails
            // as invalid data.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return try {
                JSONObject(text)
            } catch (e: JSONException) {
                // The HTTP code goes into the message, because the body gave nothing readable.
                throw IOException("服务器返回了无效数据（HTTP $code）")
            }
        } finally {
            // This runs on return and on throw alike.
            connection.disconnect()
        }
    }

    /** [postJson] that also requires ok; otherwise the server's msg becomes the IOException. */
    private fun call(path: String, body: JSONObject = JSONObject(), timeoutMs: Int = TIMEOUT_MS): JSONObject {
        val json = postJson(path, body, timeoutMs)
        // A missing ok counts as failure. The server's msg, or a generic text when it has none,
        // becomes the message.
        if (!json.optBoolean("ok", false)) throw IOException(json.optString("msg", "请求失败"))
        return json
    }

    /** Runs [block] on a worker thread; any failure is posted to [onError] on [main]. */
    private fun background(onError: (String) -> Unit, block: () -> Unit) {
        // The thread is a daemon, so a pending request does not keep the process alive.
        thread(isDaemon = true, name = "launcher-api") {
            try {
                block()
            } catch (e: Exception) {
                // Only the finished message is posted to the main thread. The success callbacks
                // are posted too, so an exception inside them is not caught here.
                val message = describe(e)
                main.post { onError(message) }
            }
        }
    }

    // ---- login ----

    /** Checks the account; onSuccess gets the user name as the server spells it. */
    fun login(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        background(onError) {
            val data = call("/API/v2/Login.ashx").getJSONObject("data")
            // When data has no username, this falls back to the name the account was created with.
            val name = data.optString("username", username)
            main.post { onSuccess(name) }
        }
    }

    /** Creates the account; onSuccess gets the server's message. */
    fun register(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        background(onError) {
            val json = call("/API/v2/Register.ashx")
            val msg = json.optString("msg", "注册成功")
            main.post { onSuccess(msg) }
        }
    }

    // ---- hall and join ----

    fun fetchServerList(onSuccess: (List<GameServer>) -> Unit, onError: (String) -> Unit) {
        background(onError) {
            val array = call("/API/v2/ServerList.ashx").getJSONArray("data")
            // Missing fields take the optX defaults (empty text, 0, false) instead of failing the
            // whole list.
            val servers = (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                GameServer(
                    o.optString("name"), o.optInt("players"), o.optInt("maxPlayers"), o.optString("map"),
                    o.optBoolean("online"), o.optString("ip"), o.optBoolean("allowCheat")
                )
            }
            main.post { onSuccess(servers) }
        }
    }

    /** onResult comes last so callers pass it as the trailing lambda; errors are ignored by default. */
    fun fetchAnnouncement(onError: (String) -> Unit = FetchAnnouncementHandler, onResult: (String, String) -> Unit) {
        background(onError) {
            val data = call("/API/v2/Announcement.ashx").getJSONObject("data")
            val title = data.optString("title"); val content = data.optString("content")
            main.post { onResult(title, content) }
        }
    }

    /**
     * Blocking: asks the game server at [ip] ("host:port") over UDP to admit this account. The
     * datagram is the JSON {"type":"join","username","password"}; the answer is the JSON
     * {ok, msg, code}, returned as it came. A failure to reach the server is answered here with
     * ok=false and code NETWORK or TIMEOUT.
     */
    fun udpJoin(ip: String): JSONObject = try {
        val host = ip.substringBeforeLast(':', ip).trim()
        val port = ip.substringAfterLast(':', "").trim().toIntOrNull() ?: DEFAULT_GAME_PORT
        val request = JSONObject().put("type", "join").put("username", username).put("password", passwordHash)
            .toString().toByteArray(Charsets.UTF_8)
        DatagramSocket().use { socket ->
            socket.soTimeout = JOIN_TIMEOUT_MS
            // connect fixes the peer, so receive accepts a datagram only from that host and port.
            socket.connect(InetAddress.getByName(host), port)
            socket.send(DatagramPacket(request, request.size))
            // An answer longer than 4096 bytes is cut to the buffer. If the cut text does not
            // parse, the result is the NETWORK answer.
            val packet = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(packet)
            JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
        }
    } catch (e: SocketTimeoutException) {
        // This is caught before the general Exception, so a silent server gets TIMEOUT rather than
        // NETWORK.
        JSONObject().put("ok", false).put("msg", "服务器无响应，请稍后重试").put("code", "TIMEOUT")
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("msg", "无法连接游戏服务器：${describe(e)}").put("code", "NETWORK")
    }

    // ---- cloud layouts ----

    fun fetchLayoutList(
        page: Int,
        pageSize: Int = 20,
        query: String? = null,
        scope: String = "combined",
        onResult: (Int, List<LayoutItem>) -> Unit,
        onError: (String) -> Unit,
    ) {
        background(onError, FetchLayoutListTask(query, scope, page, pageSize, this, onResult))
    }

    /** Blocking; asked once per LauncherApi. */
    @Throws(IOException::class)
    fun layoutCapabilities(): LayoutCapabilities = capabilities ?: run {
        // This uses postJson rather than call, so a not-ok answer means "no search" instead of an
        // error. An IOException propagates with nothing cached, so the next call asks again.
        val json = postJson("/API/v2/LayoutCapabilities.ashx", JSONObject(), TIMEOUT_MS)
        // A server that does not know the call answers not ok: it has no server-side search.
        LayoutCapabilities(json.optBoolean("ok", false) && json.optJSONObject("data")?.optBoolean("marketSearch") == true)
            .also { capabilities = it }
    }

    /** Blocking plain paged call: every layout the account may see, newest first. */
    @Throws(IOException::class)
    fun requestLayoutPage(page: Int, pageSize: Int): LayoutListSearch.Page<LayoutItem> =
        layoutPage(JSONObject().put("page", page).put("pageSize", pageSize))

    /** Blocking paged call with server-side search and scope ("mine", "market" or "combined"). */
    @Throws(IOException::class)
    fun requestLayoutPage(page: Int, pageSize: Int, query: String?, scope: String): LayoutListSearch.Page<LayoutItem> =
        layoutPage(JSONObject().put("page", page).put("pageSize", pageSize).put("query", query ?: "").put("scope", scope))

    private fun layoutPage(body: JSONObject): LayoutListSearch.Page<LayoutItem> {
        val data = call("/API/v2/LayoutList.ashx", body).getJSONObject("data")
        val array = data.optJSONArray("items") ?: JSONArray()
        val items = (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            LayoutItem(
                o.getLong("id"), o.optString("uploader"), o.optString("layoutName"), o.optString("layoutDesc"),
                o.optInt("fileSize"), o.optString("uploadTime"), o.optInt("downloadCount"),
                o.optBoolean("pending"), o.optBoolean("rejected"), o.optBoolean("published"), o.optBoolean("isOwner")
            )
        }
        // When the server sends no total, it is -1.
        return LayoutListSearch.Page(data.optInt("total", -1), items)
    }

    /** Blocking: the stored bundle bytes; a preview does not count as a download. */
    private fun layoutBytes(id: Long, preview: Boolean): ByteArray {
        val data = call("/API/v2/LayoutDownload.ashx", JSONObject().put("id", id).put("preview", preview))
            .getJSONObject("data")
        // DEFAULT decoding also accepts content with line breaks.
        return Base64.decode(data.getString("content"), Base64.DEFAULT)
    }

    fun previewLayout(id: Long, onSuccess: (LayoutPreview) -> Unit, onError: (String) -> Unit) {
        background(onError) {
            val preview = LayoutPreviewStore.create(context, layoutBytes(id, true))
            main.post { onSuccess(preview) }
        }
    }

    fun downloadLayout(id: Long, onSuccess: () -> Unit, onError: (String) -> Unit) {
        background(onError) {
            LayoutStore.importAndApply(context, layoutBytes(id, false))
            main.post { onSuccess() }
        }
    }

    fun publishLayout(id: Long, onSuccess: () -> Unit, onError: (String) -> Unit) {
        background(onError) {
            call("/API/v2/LayoutPublish.ashx", JSONObject().put("id", id))
            // Dropping the cached full list makes the next local search fetch again, so the change
            // shows.
            legacyListCache = null
            main.post { onSuccess() }
        }
    }

    fun deleteLayout(id: Long, onSuccess: () -> Unit, onError: (String) -> Unit) {
        background(onError) {
            call("/API/v2/LayoutDelete.ashx", JSONObject().put("id", id))
            // The cache is cleared for the same reason as after publishing.
            legacyListCache = null
            main.post { onSuccess() }
        }
    }

    /** Uploads the current layout (LayoutStore.exportCurrent) under [name] and [desc]. */
    fun uploadLayout(name: String, desc: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        background(onError) {
            val bytes = LayoutStore.exportCurrent(context)
            call(
                "/API/v2/LayoutUpload.ashx",
                JSONObject().put("name", name).put("desc", desc).put("content", Base64.encodeToString(bytes, Base64.NO_WRAP))
            )
            // The cache is cleared so the uploaded layout appears in the next local search.
            legacyListCache = null
            main.post { onSuccess() }
        }
    }

    // ---- AI chat ----

    /** Sends the latest user message of [messages]; the server keeps the context by its session. */
    fun aiChatCompletion(messages: List<ChatMessage>, onReply: (String) -> Unit, onError: (String) -> Unit) {
        // Only the newest user message is sent, and it is empty when there is none. Earlier turns
        // reach the server only through chatSession.
        val message = messages.lastOrNull { it.role == "user" }?.content ?: ""
        // The session is replaced only by a non-empty one, so a reply without a session keeps the
        // conversation's context.
        background(onError, SendChatMessageTask(message, chatSession, this, { reply, session ->
            if (session.isNotEmpty()) chatSession = session
            onReply(reply)
        }, onError))
    }

    fun saveChatMessage(sessionId: String, role: String, content: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        background(onError) {
            call("/API/v2/ChatHistory.ashx", JSONObject().put("session", sessionId).put("role", role).put("content", content))
            main.post { onSuccess() }
        }
    }

    companion object {
        /** The one setting: SharedPreferences [PREFS], key [KEY_BASE_URL], e.g. "http://127.0.0.1:8080". */
        const val PREFS = "launcher_backend"
        const val KEY_BASE_URL = "base_url"
        const val DEFAULT_BASE_URL = "https://updates.example"
        /**
         * This is used for both the connect and read timeouts of each HTTP call.
         */
        private const val TIMEOUT_MS = 15_000
        /**
         * This is how long udpJoin waits for the game server's datagram.
         */
        private const val JOIN_TIMEOUT_MS = 5_000
        private const val DEFAULT_GAME_PORT = 27015

        /** The SHA-256 of [password] in lowercase hex: all that is sent, and all that is saved, of a password. */
        @JvmStatic
        fun hashPassword(password: String): String = MessageDigest.getInstance("SHA-256")
            .digest(password.toByteArray(Charsets.UTF_8)).joinToString("", transform = HexByteFormatter)

        /** The backend's base URL without a trailing slash; the default when the setting is unset. */
        @JvmStatic
        fun baseUrl(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null)
                ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE_URL

        /**
         * The result is shown to the user as is. Timeouts and unreachable hosts get fixed texts;
         * other errors keep their own message unless it is blank.
         */
        private fun describe(e: Exception): String = when (e) {
            is SocketTimeoutException -> "连接服务器超时，请稍后重试"
            is ConnectException, is UnknownHostException, is NoRouteToHostException -> "无法连接服务器，请检查网络"
            else -> e.message?.takeIf { it.isNotBlank() } ?: "请求失败"
        }
    }
}
