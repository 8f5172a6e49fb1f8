/*
 * Tests the app's background parts under Robolectric: the crash screen's report and restart, and
 * the two websocket clients of Host.webSocketService with their reconnect. They also cover
 * XSocksService's status sequence and how screens act when a socket's state changes between
 * checks. Results are read from captured System.out, the xsocks log tag and the server's store.
 */
package com.prinono.scan.cn

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.ui.activity.AppErrorActivity
import com.prinono.scan.cn.ui.activity.HomeActivity
import com.prinono.scan.cn.ui.activity.LoginActivity
import com.prinono.scan.cn.ui.fragment.CommonH5Fragment
import com.prinono.scan.cn.ui.activity.SettingActivity
import com.prinono.scan.cn.im.LcWebSocketClient
import com.prinono.scan.cn.xsocks.XSocksService
import java.net.URI
import kotlin.concurrent.thread
import org.java_websocket.WebSocket
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.security.Permission
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer

class BackgroundServicesTest : AppTestBase() {

    /**
     * Returns the messages the app logged under the xsocks tag, in the order they were logged.
     */
    private fun xsocksLog() = ShadowLog.getLogsForTag("xsocks").map { it.msg }

    /**
     * Swaps System.out for an auto-flushing buffer while block runs. The finally restores it even
     * if block throws, so the app's printed crash report can be read.
     */
    private fun <T> capturingOut(block: (ByteArrayOutputStream) -> T): T {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { return block(buffer) } finally { System.setOut(out) }
    }

    // The crash screen posts the encrypted report to postErrUrl; restart starts HomeActivity.
    @Test
    fun crashScreenReportsAndRestarts() {
        val trace = "java.lang.IllegalStateException: boom-${System.nanoTime()}"
        val intent = Intent(Host.app, AppErrorActivity::class.java)
            .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", trace)
            .putExtra("cat.ereza.customactivityoncrash.EXTRA_ACTIVITY_LOG", "HomeActivity created")
            .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", CustomActivityOnCrash.getConfig())
        // The report is the JSON on the first line after the crash report marker in the captured
        // output.
        val (activity, report) = capturingOut { buffer ->
            val activity = open(AppErrorActivity::class.java, intent)
            waitFor(activity) { buffer.toString().contains("crash report: ") }
            activity to JSONObject(buffer.toString().substringAfter("crash report: ").lines().first())
        }
        assertEquals("android", report.getString("plat"))
        assertTrue(report.getString("errMsg").contains(trace))
        // Any System.exit during restart would end the test JVM. This SecurityManager allows
        // everything except exit, which throws instead and is caught below.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            activity.findViewById<Button>(R.id.btnRestart).performClick()
        } catch (e: SecurityException) {
        } finally {
            // Cleared in finally, so later tests run without it.
            System.setSecurityManager(null)
        }
        assertEquals(HomeActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    // Both clients connect, a screen's action arrives as setSocketInfo JSON, a closed client reconnects.
    @Test
    fun usageEventsAndReconnect() {
        val service = Host.webSocketService
        // Both clients connect by themselves once the services run, and the wait covers both.
        waitFor(null) { service.client.isOpen && service.client2.isOpen }
        val activity = open(SettingActivity::class.java)
        Host.pump(activity)
        // Leaving the settings screen sends exactly one usage event. It must equal setSocketInfo
        // for that page and action.
        activity.findViewById<android.view.View>(R.id.back_linear).performClick()
        waitFor(activity) { store.wsMessages.isNotEmpty() }
        val message = store.wsMessages.single()
        assertEquals("/client", message.path)
        val sent = JSONObject(message.text)
        val expected = JSONObject(CommonUtils.setSocketInfo(activity, "curpage_My_Visitor", "action_My_exit", BuildConfig.channel))
        assertEquals(expected.toString(), sent.toString())
        // Stopping the server closes both clients. The new server is assigned to server, so store
        // and later tests use it.
        server.stop()
        waitFor(null) { service.client.isClosed && service.client2.isClosed }
        server = StandInServer.start()
        Host.pump(null)
        // Right after the restart the client is still closed. It reconnects only once the main
        // looper's clock moves 6 seconds on.
        assertTrue(service.client.isClosed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor(null) { service.client.isOpen && service.client2.isOpen }
    }

    // Connect with a line's extras reports connecting and connected_text; disconnect ends disconnected.
    @Test
    fun vpnServiceStatuses() {
        val statuses = ArrayList<String>()
        val vpn = Host.vpnService
        vpn.registerListener(XSocksService.StatusListener { statuses.add(it) })
        val connect = Intent(Host.app, XSocksService::class.java).setAction("connect")
            .putExtra("server", "127.0.0.1:8388").putExtra("cipher", "aes-256-cfb").putExtra("password", "standin1")
            .putExtra("mode", 2).putExtra("local", "127.0.0.1:1080").putExtra("target", "")
        Host.app.startService(connect)
        waitFor(null) { xsocksLog().any { it.startsWith("startByFD") } }
        assertEquals(listOf("connecting", "connected_text"), statuses)
        assertTrue(xsocksLog().first().startsWith("connect server=127.0.0.1:8388 cipher=aes-256-cfb mode=2"))
        Host.app.startService(Intent(Host.app, XSocksService::class.java).setAction("disconnect"))
        waitFor(null) { statuses.size == 4 }
        assertEquals(listOf("connecting", "connected_text", "disconnecting", "disconnected"), statuses)
        assertEquals("disconnected", vpn.status)
        repeat(10) { // a disconnect that comes while the tunnel is still being set up ends it too
            // Each round runs connect and disconnect back to back on one thread. Joining with a
            // 5-second limit and checking isAlive fail the test if the pair blocks.
            val commands = thread { vpn.onStartCommand(connect, 0, 0); vpn.onStartCommand(Intent("disconnect"), 0, 0) }
            commands.join(5000)
            assertFalse(commands.isAlive)
        }
    }

    // A screen does not wait on a socket that left OPEN after its isOpen check.
    @Test
    fun screensDoNotWaitOnASocketThatIsNotOpen() {
        // A client that claims isOpen but reports CLOSING for its first 100 readyState polls,
        // counting each poll.
        val closing = object : LcWebSocketClient(URI("ws://127.0.0.1:1/client")) {
            var polls = 0
            override fun isOpen() = true
            override fun getReadyState(): WebSocket.READYSTATE = if (++polls > 100) WebSocket.READYSTATE.OPEN else WebSocket.READYSTATE.CLOSING
        }
        Host.webSocketService.client = closing
        val home = open(HomeActivity::class.java)
        Host.pump(home)
        home.findViewById<View>(R.id.main_gif).performClick()
        home.findViewById<View>(R.id.line_linear).performClick()
        home.findViewById<View>(R.id.ll_tab_mine).performClick()
        Host.pump(home)
        home.findViewById<View>(R.id.contact_linear).performClick()
        home.findViewById<View>(R.id.ll_tab_cz).performClick()
        Host.pump(home)
        (home.supportFragmentManager.fragments.single { it is CommonH5Fragment } as CommonH5Fragment).zhifubaoPay(server.base + "/h5/paypal")
        val login = open(LoginActivity::class.java, Intent(Host.app, LoginActivity::class.java).putExtra("comefrom", ""))
        Host.pump(login)
        login.findViewById<View>(R.id.login_txt).performClick()
        // Across all these actions the screens polled the state 5 times in total, far below the
        // 101 needed to see OPEN, so none looped waiting for it.
        assertEquals(5, closing.polls)
    }
}
