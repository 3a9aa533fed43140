/*
 * Tests LauncherApi against a local backend started by BackendStandIn. Before each test the
 * backend's address is stored as base_url in the launcher_backend preferences, where the calls are
 * expected to read it. Most calls report through callbacks: await turns a single call into a
 * string, "ok:" plus the value or "error:" plus the message, by pumping the Robolectric main
 * looper until a callback runs, and fails if that callback was not on the main thread. udpJoin is
 * the exception: it blocks and returns a JSON reply. The assertions rely on the backend's seeded
 * accounts player (password pass123) and banned, and on its seeded servers and layouts.
 */
package com.dorritec.lander.net

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorritec.lander.ui.ChatMessage
import com.dorritec.lander.update.AppUpdates
import java.net.DatagramSocket
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn

/** LauncherApi against the backend stand-in: each call path a job uses, and the error paths callers branch on. */
@RunWith(AndroidJUnit4::class)
class LauncherApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStandIn

    @Before fun start() {
        backend = BackendStandIn.start()
        point(backend.baseUrl)
    }

    /**
     * Runs after every test, failed ones included, so each test starts with a freshly started
     * backend.
     */
    @After fun stop() = backend.stop()

    /**
     * commit writes synchronously, so the address is already stored when the method returns.
     */
    private fun point(url: String) =
        ctx.getSharedPreferences("launcher_backend", Context.MODE_PRIVATE).edit().putString("base_url", url).commit()

    /**
     * Builds a fresh LauncherApi on each call; the defaults are the seeded account's name and
     * password.
     */
    private fun api(user: String = "player", password: String = "pass123") = LauncherApi(ctx, user, password)

    /** Turns the main looper until [done]; callbacks must arrive there. */
    private fun until(done: () -> Boolean) {
        // A 15 second deadline makes a missing callback fail the test instead of hanging it.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no callback" }
            // Callbacks posted to the main looper only run when it is idled here; the 5 ms sleep
            // gives the background work time to progress between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Runs one callback call; "ok:<value>" or "error:<message>", checking it came on the main thread. */
    private fun <T> await(call: (onOk: (T) -> Unit, onError: (String) -> Unit) -> Unit): String {
        var result: String? = null
        val onMain = { assertEquals(Looper.getMainLooper(), Looper.myLooper()) }
        // Either callback records a result, and the value is turned into text, which is why a Unit
        // result later reads ok:kotlin.Unit.
        call({ onMain(); result = "ok:$it" }, { onMain(); result = "error:$it" })
        until { result != null }
        return result!!
    }

    @Test fun loginAndRegister() {
        assertEquals("ok:player", await<String> { ok, err -> api().login(ok, err) })
        assertEquals("error:用户名或密码错误", await<String> { ok, err -> api(password = "wrong").login(ok, err) })
        assertEquals("error:账号 banned 已被封禁", await<String> { ok, err -> api("banned").login(ok, err) })
        assertEquals("ok:注册成功，请登录", await<String> { ok, err -> api("newbie", "secret1").register(ok, err) })
        // Registering a taken name fails even with a different password, and the next login shows
        // that the first registration's password is the one that was kept.
        assertEquals("error:用户名 newbie 已被注册", await<String> { ok, err -> api("newbie", "x").register(ok, err) })
        assertEquals("ok:newbie", await<String> { ok, err -> api("newbie", "secret1").login(ok, err) })
    }

    @Test fun hallAnnouncementAndJoin() {
        var servers = emptyList<GameServer>()
        // The success callback also stores the list in servers for the checks that follow.
        assertTrue(await<List<GameServer>> { ok, err -> api().fetchServerList({ servers = it; ok(it) }, err) }.startsWith("ok:"))
        val joinIp = "127.0.0.1:${backend.udpPort}"
        // Exactly two servers are online, one at the backend's UDP port and one with an empty ip;
        // the single offline server is used below for the failure path.
        assertEquals(listOf(joinIp, ""), servers.filter { it.online }.map { it.ip })
        val offline = servers.single { !it.online }
        var notice: Pair<String, String>? = null
        // fetchAnnouncement has only a success callback, so until waits on the captured pair
        // instead of going through await.
        api().fetchAnnouncement { title, content -> notice = title to content }
        until { notice != null }
        assertTrue(notice!!.second, notice!!.first.isNotEmpty() && notice!!.second.contains("player"))

        // A successful join appears in the refreshed list as exactly one player on that server.
        assertTrue(api().udpJoin(joinIp).optBoolean("ok"))
        await<List<GameServer>> { ok, err -> api().fetchServerList({ servers = it; ok(it) }, err) }
        assertEquals(1, servers.single { it.ip == joinIp }.players)
        assertEquals("AUTH_FAILED", api(password = "wrong").udpJoin(joinIp).optString("code"))
        assertEquals("BANNED", api("banned").udpJoin(joinIp).optString("code"))
        val down = api().udpJoin(offline.ip)
        // An unreachable server gives no ok reply, and both NETWORK and TIMEOUT are accepted as
        // its code.
        assertTrue(down.toString(), !down.optBoolean("ok") && down.optString("code") in setOf("NETWORK", "TIMEOUT"))
    }

    @Test fun unreachableBackendReachesOnError() {
        // Binding port 0 picks a free port, and closing the socket at once leaves a port with no
        // listener.
        val closed = ServerSocket(0).use { it.localPort }
        point("http://127.0.0.1:$closed")
        // Both the list call and login report the same connection message.
        assertEquals("error:无法连接服务器，请检查网络", await<List<GameServer>> { ok, err -> api().fetchServerList(ok, err) })
        assertEquals("error:无法连接服务器，请检查网络", await<String> { ok, err -> api().login(ok, err) })
    }

    @Test fun cloudLayoutListsPublishAndDelete() {
        val api = api()
        var items = emptyList<LayoutItem>()
        // Stores the page's items and passes the total as the await result, so each call reads
        // "ok:" followed by the total.
        fun list(scope: String, query: String = "", page: Int = 1) = await<Int> { ok, err ->
            api.fetchLayoutList(page, 20, query, scope, { total, list -> items = list; ok(total) }, err)
        }
        assertEquals("ok:2", list("market"))
        assertEquals(setOf("经典布局", "狙击布局"), items.map { it.layoutName }.toSet())
        // The query still matches one layout even with spaces around it.
        assertEquals("ok:1", list("market", " 狙击 "))
        assertEquals("ok:2", list("mine"))
        assertTrue(items.all { it.isOwner })
        val mine = items.single { it.layoutName == "我的布局" }
        // An unknown scope and page 0 are refused with their own messages instead of returning an
        // empty list.
        assertEquals("error:布局列表范围无效。", list("bogus"))
        assertEquals("error:布局分页参数无效。", list("mine", page = 0))

        // After publishing, the own layout is listed as pending.
        assertEquals("ok:kotlin.Unit", await<Unit> { ok, err -> api.publishLayout(mine.id, { ok(Unit) }, err) })
        list("mine")
        assertTrue(items.single { it.id == mine.id }.pending)
        list("market")
        val market = items.first()
        // Deleting another author's market layout is refused; deleting the own layout succeeds,
        // leaving one in mine.
        assertEquals("error:只能删除自己上传的布局", await<Unit> { ok, err -> api.deleteLayout(market.id, { ok(Unit) }, err) })
        assertEquals("ok:kotlin.Unit", await<Unit> { ok, err -> api.deleteLayout(mine.id, { ok(Unit) }, err) })
        assertEquals("ok:1", list("mine"))
    }

    @Test fun layoutPreview() {
        // Layout 1 previews with three buttons, while id 3 is reported as missing or deleted.
        val result = await<Int> { ok, err -> api().previewLayout(1L, { ok(it.document.buttons.size) }, err) }
        assertEquals("ok:3", result)
        assertEquals("error:布局不存在或已删除", await<Int> { ok, err -> api().previewLayout(3L, { ok(0) }, err) })
    }

    @Test fun uploadTheCurrentLayoutAndDownloadIt() {
        val api = api()
        // The upload is then found with a mine-scope search by its name, and downloading it
        // succeeds.
        assertEquals("ok:kotlin.Unit", await<Unit> { ok, err -> api.uploadLayout("上传测试", "当前布局", { ok(Unit) }, err) })
        var items = emptyList<LayoutItem>()
        await<Int> { ok, err -> api.fetchLayoutList(1, 20, "上传测试", "mine", { total, list -> items = list; ok(total) }, err) }
        val uploaded = items.single()
        assertEquals("ok:kotlin.Unit", await<Unit> { ok, err -> api.downloadLayout(uploaded.id, { ok(Unit) }, err) })
        // A blank name is refused with the 1-32 character message.
        assertEquals("error:布局名称需为 1-32 个字符", await<Unit> { ok, err -> api.uploadLayout(" ", "", { ok(Unit) }, err) })
    }

    @Test fun aiChatKeepsItsSession() {
        val api = api()
        // The reply quotes the question and names its round; a second call with a longer history
        // must report round 2.
        val first = await<String> { ok, err -> api.aiChatCompletion(listOf(ChatMessage("user", "怎么跳？")), ok, err) }
        assertTrue(first, first.startsWith("ok:") && first.contains("「怎么跳？」") && first.contains("第 1 轮"))
        val second = await<String> { ok, err ->
            api.aiChatCompletion(listOf(ChatMessage("user", "怎么跳？"), ChatMessage("assistant", "…"), ChatMessage("user", "再说一次")), ok, err)
        }
        assertTrue(second, second.contains("第 2 轮"))
        assertEquals("ok:kotlin.Unit", await<Unit> { ok, err -> api.saveChatMessage("s1", "user", "怎么跳？", { ok(Unit) }, err) })
        // Chat with a wrong password fails with the login error message.
        assertEquals("error:用户名或密码错误", await<String> { ok, err -> api(password = "x").aiChatCompletion(listOf(ChatMessage("user", "hi")), ok, err) })
    }

    @Test fun updateCheckReadsTheBackendSetting() {
        // AppUpdates takes an activity; setup drives the activity through its lifecycle to the
        // resumed state.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val updates = AppUpdates(activity)
        updates.check()
        // The wait ends when checking turns false; status is printed as the assertion message if
        // no dialog is shown.
        until { !updates.checking }
        assertTrue(updates.status, updates.showDialog)
        assertEquals("3.1.0", updates.version)
    }
}
