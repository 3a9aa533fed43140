/*
 * STAND-IN for the launcher's backend (the game's HTTP JSON API and the UDP join of its game
 * servers). It is not the real server: a small program on this machine (127.0.0.1, free ports) for
 * the tests and the README's start. It keeps its data in memory and its layout bundles and update
 * APK as plain files, and computes every answer from the request.
 *
 * HTTP: POST <baseUrl>/API/v2/Xxx.ashx with a JSON body (LauncherApi adds "username" and
 * "password", the SHA-256 hex of the password); every answer is the envelope
 * {"ok", "msg", "code", "data"}. GET <baseUrl>/download/<file> serves the update APK.
 * UDP (udpPort): one datagram {"type":"join","username","password"} is answered with
 * {"ok","msg","code"}; a good join counts the player on the server whose ip is 127.0.0.1:<udpPort>.
 *
 * Seeded: users "player"/"pass123", "banned"/"pass123" (banned), "maker"/"pass123"; servers
 * "本地测试服" (ip 127.0.0.1:<udpPort>), "白名单服" (blank ip), "维护服" (offline); an
 * announcement; five layouts (see seed()); newest version 3.1.0 (code 30100) with an APK.
 *
 * The app is pointed at it with
 *   ctx.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", backend.baseUrl).commit()
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn private constructor(private val dataDir: File) {
    private class User(val name: String, val passwordHash: String, val banned: Boolean)
    private class Server(
        val name: String, val map: String, var players: Int, val maxPlayers: Int,
        val online: Boolean, val ip: String, val allowCheat: Boolean,
    )
    private class Layout(
        val id: Long, val uploader: String, val name: String, val desc: String, val time: String,
        var downloads: Int = 0, var pending: Boolean = false, var rejected: Boolean = false,
        var published: Boolean = false,
    )
    private class Failure(val code: String, message: String) : Exception(message)

    private val loopback = InetAddress.getByName("127.0.0.1")
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val udp = DatagramSocket(InetSocketAddress(loopback, 0))
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "backend-standin").apply { isDaemon = true } }
    private val lock = Any()

    val baseUrl: String = "http://127.0.0.1:${http.address.port}"
    val udpPort: Int = udp.localPort

    /** The newest app version the update check reports; a client below [minimumVersionCode] must update. */
    @Volatile var newestVersionCode = 30100
    @Volatile var minimumVersionCode = 0
    private val newestVersionName get() = "${newestVersionCode / 10000}.${newestVersionCode / 100 % 100}.${newestVersionCode % 100}"

    private val users = LinkedHashMap<String, User>()
    private val servers = ArrayList<Server>()
    private val joined = HashMap<String, MutableSet<String>>()
    private val layouts = LinkedHashMap<Long, Layout>()
    private var nextLayoutId = 1L
    private val chatRounds = HashMap<String, Int>()
    private val chatHistory = HashMap<String, MutableList<Pair<String, String>>>()
    private var nextSession = 1
    private val layoutDir = File(dataDir, "layouts").apply { mkdirs() }
    private val apkDir = File(dataDir, "apk").apply { mkdirs() }

    private fun seed() {
        listOf(User("player", sha256("pass123"), false), User("banned", sha256("pass123"), true),
            User("maker", sha256("pass123"), false)).forEach { users[it.name] = it }
        servers += Server("本地测试服", "de_dust2", 0, 16, true, "127.0.0.1:$udpPort", false)
        servers += Server("白名单服", "cs_office", 3, 20, true, "", false)
        servers += Server("维护服", "de_inferno", 0, 12, false, "127.0.0.1:${closedUdpPort()}", true)
        addLayout("maker", "经典布局", "左手移动，右手开火", layoutText("jump", "attack", "duck"), published = true)
        addLayout("maker", "狙击布局", "大开镜键，适合 AWP", layoutText("attack", "attack2"), published = true)
        addLayout("maker", "待审核布局", "还在审核中", layoutText("use"), published = true, pending = true)
        addLayout("player", "我的布局", "自己的草稿", layoutText("jump", "use"))
        addLayout("player", "被拒布局", "没有通过审核", layoutText("reload"), rejected = true)
    }

    private fun addLayout(
        uploader: String, name: String, desc: String, bytes: ByteArray,
        published: Boolean = false, pending: Boolean = false, rejected: Boolean = false,
    ): Layout {
        val layout = Layout(nextLayoutId++, uploader, name, desc, now(), published = published, pending = pending, rejected = rejected)
        File(layoutDir, "${layout.id}.layout").writeBytes(bytes)
        layouts[layout.id] = layout
        return layout
    }

    private fun apkFile(): File = File(apkDir, "lander-$newestVersionName.apk").also { file ->
        if (!file.exists()) ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("stand-in.txt"))
            zip.write("Stand-in update package $newestVersionName ($newestVersionCode) from BackendStandIn\n".toByteArray())
            zip.closeEntry()
        }
    }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "GET" && path.startsWith("/download/")) return download(exchange, path.removePrefix("/download/"))
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            val answer = try {
                val body = try { JSONObject(text.ifBlank { "{}" }) } catch (e: Exception) { throw Failure("BAD_REQUEST", "请求格式错误") }
                val data = synchronized(lock) { route(path, body) }
                envelope(true, data.second, "OK", data.first)
            } catch (e: Failure) {
                envelope(false, e.message ?: "", e.code, null)
            }
            val status = if (answer.optString("code") == "NOT_FOUND_API") 404 else 200
            send(exchange, status, "application/json; charset=utf-8", answer.toString().toByteArray())
        } catch (e: Exception) {
            runCatching { send(exchange, 500, "application/json; charset=utf-8", envelope(false, "服务器内部错误：${e.message}", "SERVER_ERROR", null).toString().toByteArray()) }
        } finally {
            exchange.close()
        }
    }

    /** Answers one API call: (data, msg). */
    private fun route(path: String, body: JSONObject): Pair<Any?, String> = when (path) {
        "/API/v2/Login.ashx" -> auth(body).let { JSONObject().put("username", it.name) to "登录成功，欢迎 ${it.name}" }
        "/API/v2/Register.ashx" -> register(body)
        "/API/v2/ServerList.ashx" -> JSONArray().apply {
            servers.forEach { s ->
                put(JSONObject().put("name", s.name).put("map", s.map).put("players", s.players).put("maxPlayers", s.maxPlayers)
                    .put("online", s.online).put("ip", s.ip).put("allowCheat", s.allowCheat))
            }
        } to "共 ${servers.size} 台服务器"
        "/API/v2/Announcement.ashx" -> {
            val online = servers.count { it.online }
            val players = servers.filter { it.online }.sumOf { it.players }
            val who = body.optString("username").ifBlank { "玩家" }
            JSONObject().put("title", "服务器公告")
                .put("content", "$who 你好！当前 $online 台服务器在线，共 $players 名玩家。维护服今晚恢复。") to "OK"
        }
        "/API/v2/CheckVersion.ashx" -> checkVersion(body)
        "/API/v2/LayoutCapabilities.ashx" -> { auth(body); JSONObject().put("marketSearch", true) to "OK" }
        "/API/v2/LayoutList.ashx" -> layoutList(auth(body), body)
        "/API/v2/LayoutDownload.ashx" -> layoutDownload(auth(body), body)
        "/API/v2/LayoutUpload.ashx" -> layoutUpload(auth(body), body)
        "/API/v2/LayoutPublish.ashx" -> {
            val layout = ownLayout(auth(body), body, "发布")
            if (layout.pending) throw Failure("CONFLICT", "这个布局已在审核中")
            if (layout.published) throw Failure("CONFLICT", "这个布局已经发布")
            layout.published = true; layout.pending = true; layout.rejected = false
            JSONObject().put("id", layout.id).put("pending", true) to "已提交审核"
        }
        "/API/v2/LayoutDelete.ashx" -> {
            val layout = ownLayout(auth(body), body, "删除")
            layouts.remove(layout.id); File(layoutDir, "${layout.id}.layout").delete()
            JSONObject().put("id", layout.id) to "已删除"
        }
        "/API/v2/Chat.ashx" -> chat(auth(body), body)
        "/API/v2/ChatHistory.ashx" -> {
            val user = auth(body)
            val role = body.optString("role")
            if (role !in listOf("user", "assistant")) throw Failure("BAD_REQUEST", "消息角色无效")
            val history = chatHistory.getOrPut("${user.name}/${body.optString("session")}") { mutableListOf() }
            history += role to body.optString("content")
            JSONObject().put("count", history.size) to "已保存"
        }
        else -> throw Failure("NOT_FOUND_API", "接口不存在：$path")
    }

    private fun auth(body: JSONObject): User {
        val user = users[body.optString("username")]
        if (user == null || user.passwordHash != body.optString("password")) throw Failure("AUTH_FAILED", "用户名或密码错误")
        if (user.banned) throw Failure("BANNED", "账号 ${user.name} 已被封禁")
        return user
    }

    private fun register(body: JSONObject): Pair<Any?, String> {
        val name = body.optString("username")
        val hash = body.optString("password")
        if (!name.matches(Regex("[A-Za-z0-9_]{3,16}"))) throw Failure("BAD_REQUEST", "用户名需为 3-16 位字母、数字或下划线")
        if (!hash.matches(Regex("[a-f0-9]{64}"))) throw Failure("BAD_REQUEST", "密码格式无效")
        if (name in users) throw Failure("USER_EXISTS", "用户名 $name 已被注册")
        users[name] = User(name, hash, false)
        return JSONObject().put("username", name) to "注册成功，请登录"
    }

    private fun checkVersion(body: JSONObject): Pair<Any?, String> {
        if (body.optString("Platform") != "android") throw Failure("BAD_REQUEST", "不支持的平台")
        val client = body.optInt("ClientVersion", 0)
        val data = JSONObject().put("isNewest", client >= newestVersionCode).put("newestVersion", newestVersionName)
            .put("forceUpdate", client < minimumVersionCode)
            .put("msg", "版本 $newestVersionName：修复已知问题（你当前的版本号 $client）")
            .put("updateUrl", "$baseUrl/download/${apkFile().name}")
        return data to "OK"
    }

    private fun visible(user: User, layout: Layout, scope: String): Boolean {
        val own = layout.uploader == user.name
        val market = layout.published && !layout.pending && !layout.rejected
        return when (scope) {
            "mine" -> own
            "market" -> market
            else -> own || market
        }
    }

    private fun layoutJson(user: User, layout: Layout) = JSONObject().put("id", layout.id).put("uploader", layout.uploader)
        .put("layoutName", layout.name).put("layoutDesc", layout.desc)
        .put("fileSize", File(layoutDir, "${layout.id}.layout").length().toInt()).put("uploadTime", layout.time)
        .put("downloadCount", layout.downloads).put("pending", layout.pending).put("rejected", layout.rejected)
        .put("published", layout.published).put("isOwner", layout.uploader == user.name)

    private fun layoutList(user: User, body: JSONObject): Pair<Any?, String> {
        val page = body.optInt("page", 1)
        val size = body.optInt("pageSize", 20)
        val scope = body.optString("scope", "combined").ifEmpty { "combined" }
        val query = body.optString("query", "").trim().lowercase(Locale.ROOT)
        if (scope !in listOf("combined", "mine", "market")) throw Failure("BAD_REQUEST", "布局列表范围无效。")
        if (page < 1 || size !in 1..100) throw Failure("BAD_REQUEST", "布局分页参数无效。")
        if (query.length > 80) throw Failure("BAD_REQUEST", "搜索内容最多 80 个字符。")
        val matching = layouts.values.filter { visible(user, it, scope) }
            .filter { l -> listOf(l.name, l.desc, l.uploader).any { it.lowercase(Locale.ROOT).contains(query) } }
            .sortedByDescending { it.id }
        val items = JSONArray()
        matching.drop((page - 1) * size).take(size).forEach { items.put(layoutJson(user, it)) }
        return JSONObject().put("total", matching.size).put("page", page).put("items", items) to "OK"
    }

    private fun layoutDownload(user: User, body: JSONObject): Pair<Any?, String> {
        val layout = layouts[body.optLong("id")]?.takeIf { visible(user, it, "combined") }
            ?: throw Failure("NOT_FOUND", "布局不存在或已删除")
        if (!body.optBoolean("preview", false)) layout.downloads++
        val bytes = File(layoutDir, "${layout.id}.layout").readBytes()
        return JSONObject().put("id", layout.id).put("name", layout.name)
            .put("content", Base64.getEncoder().encodeToString(bytes)) to "OK"
    }

    private fun layoutUpload(user: User, body: JSONObject): Pair<Any?, String> {
        val name = body.optString("name").trim()
        val desc = body.optString("desc").trim()
        if (name.isEmpty() || name.length > 32) throw Failure("BAD_REQUEST", "布局名称需为 1-32 个字符")
        if (desc.length > 200) throw Failure("BAD_REQUEST", "布局描述最多 200 个字符")
        val bytes = try { Base64.getDecoder().decode(body.optString("content")) } catch (e: IllegalArgumentException) { ByteArray(0) }
        if (bytes.isEmpty() || bytes.size > 8 * 1024 * 1024) throw Failure("BAD_REQUEST", "布局文件为空或超过 8 MB")
        val layout = addLayout(user.name, name, desc, bytes)
        return JSONObject().put("id", layout.id) to "上传成功"
    }

    private fun ownLayout(user: User, body: JSONObject, action: String): Layout {
        val layout = layouts[body.optLong("id")] ?: throw Failure("NOT_FOUND", "布局不存在或已删除")
        if (layout.uploader != user.name) throw Failure("FORBIDDEN", "只能${action}自己上传的布局")
        return layout
    }

    private fun chat(user: User, body: JSONObject): Pair<Any?, String> {
        val question = body.optString("message").substringAfter("请回答用户问题：").trim()
        if (question.isEmpty()) throw Failure("BAD_REQUEST", "问题不能为空")
        val session = body.optString("session").ifEmpty { "s${nextSession++}" }
        val round = (chatRounds[session] ?: 0) + 1
        chatRounds[session] = round
        val reply = "**${user.name}**，关于「$question」（第 $round 轮）：这是本地测试后端的回答，" +
            "共 ${question.length} 个字。更多帮助见 [使用说明]($baseUrl/help)。"
        return JSONObject().put("reply", reply).put("session", session) to "OK"
    }

    private fun download(exchange: HttpExchange, name: String) {
        val file = File(apkDir, name)
        if (name.contains('/') || !file.isFile) {
            send(exchange, 404, "text/plain", "not found".toByteArray())
        } else {
            send(exchange, 200, "application/vnd.android.package-archive", file.readBytes())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // ---- UDP join ----

    private fun serveUdp() {
        val buffer = ByteArray(4096)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                udp.receive(packet)
            } catch (e: Exception) {
                break
            }
            val answer = try {
                val request = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
                if (request.optString("type") != "join") throw Failure("BAD_REQUEST", "未知的请求类型")
                synchronized(lock) {
                    val user = auth(request)
                    val server = servers.first { it.ip == "127.0.0.1:$udpPort" }
                    val players = joined.getOrPut(server.ip) { mutableSetOf() }
                    if (players.add(user.name)) server.players = players.size
                    envelope(true, "验证通过，欢迎 ${user.name} 进入 ${server.name}", "OK", null)
                }
            } catch (e: Failure) {
                envelope(false, e.message ?: "", e.code, null)
            } catch (e: Exception) {
                envelope(false, "请求格式错误", "BAD_REQUEST", null)
            }
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            runCatching { udp.send(DatagramPacket(bytes, bytes.size, packet.socketAddress)) }
        }
    }

    private fun envelope(ok: Boolean, msg: String, code: String, data: Any?): JSONObject =
        JSONObject().put("ok", ok).put("msg", msg).put("code", code).apply { if (data != null) put("data", data) }

    private fun startServing() {
        seed()
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        pool.execute { serveUdp() }
    }

    fun stop() {
        http.stop(0)
        udp.close()
        pool.shutdownNow()
    }

    companion object {
        fun start(dataDir: File? = null): BackendStandIn {
            val dir = dataDir ?: Files.createTempDirectory("backend-standin").toFile()
            return BackendStandIn(dir.apply { mkdirs() }).apply { startServing() }
        }

        /** Starts the stand-in (optional argument: its data folder) and prints its baseUrl. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(args.firstOrNull()?.let(::File))
            Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
            println("BackendStandIn baseUrl=${backend.baseUrl} udpPort=${backend.udpPort}")
            println("Users: player/pass123, banned/pass123 (banned), maker/pass123. Ctrl+C stops it.")
            Thread.currentThread().join()
        }

        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date())

        /** A local UDP port nothing listens on (the offline server's address). */
        private fun closedUdpPort(): Int = DatagramSocket(0).use { it.localPort }

        /** A bare touch layout with one button per command, side by side along the bottom. */
        private fun layoutText(vararg commands: String): ByteArray = buildString {
            append("touch_config_file \"touch.cfg\"\ntouch_setclientonly 0\ntouch_removeall\ntouch_aspectratio 0\n")
            commands.forEachIndexed { i, command ->
                val x = 0.05f + i * 0.15f
                append("touch_addbutton \"$command\" \"touch_default/$command.tga\" \"+$command\" ")
                append("$x 0.7 ${x + 0.12f} 0.9 255 255 255 255 0 1.0\n")
            }
        }.toByteArray()
    }
}
