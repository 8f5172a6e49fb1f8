/*
 * Pins down shared rules that the screens rely on, calling each helper or class directly instead
 * of going through a screen. It covers email and password checks, dotted version order, both AES
 * helpers and the decrypting OkHttp interceptor. It also covers BaseObserver's reply branches,
 * date formatting by time zone, AppInfo serialization and divider drawing. The AES and observer
 * tests reach the test server through AppConfig, so they check what the server actually sends.
 * Time-zone changes are undone in finally, so later tests see the default zone.
 */
package com.prinono.scan.cn

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.AppInfo
import com.lc.net.model.AppInfo1
import com.lc.net.model.BaseResponseEntity
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.lc.net.utils.DateUtils
import com.prinono.scan.cn.http.library.net.interceptor.ResponseDecryptInterceptor
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.libs.Version
import com.prinono.scan.cn.views.LinearDividerDecoration
import com.sun.net.httpserver.HttpServer
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.util.TimeZone

class RulesTest : AppTestBase() {

    // Rule: email and letters-and-digits password checks.
    @Test
    fun inputChecks() {
        // A dotted, hyphenated subdomain address and an all-caps one must both pass, and the two
        // checkers must agree.
        for (mail in listOf("john.doe-x@mail.example.com", "USER1@EXAMPLE.COM")) {
            assertTrue(mail, CommonUtils.isEmail(mail) && CommonUtils.isMail(mail))
        }
        // Each of these fails both checkers: empty, no top-level part, a dot before @, a space, an
        // underscore in the domain and a doubled @.
        for (mail in listOf("", "user@example", "user.@example.com", "user name@example.com", "user@ex_ample.com", "user@@example.com")) {
            assertFalse(mail, CommonUtils.isEmail(mail) || CommonUtils.isMail(mail))
        }
        assertTrue(CommonUtils.isLetterDigit("abc123"))
        // The password rule needs both letters and digits, so letters only, digits only and empty
        // all fail.
        assertEquals(listOf(false, false, false), listOf("ABCDEF", "123456", "").map { CommonUtils.isLetterDigit(it) })
    }

    // Rule: dotted versions compare part by part as numbers.
    @Test
    fun versionComparison() {
        // Parts compare as numbers, so 10 beats 9, where text order would put "1.10" first.
        assertTrue(Version("1.10") > Version("1.9"))
        assertTrue(Version("2.0") > Version("1.99.99"))
        assertTrue(Version("1.0.0") < Version("1.0.1"))
        // Missing trailing parts count as zero, so "1.2" and "1.2.0" are equal.
        assertEquals(0, Version("1.2").compareTo(Version("1.2.0")))
    }

    // Rule: both AES keys round-trip and agree with the stand-in's ciphertexts.
    @Test
    fun aesBothKeys() {
        // Accented and CJK characters check that the round trip keeps multi-byte UTF-8 text
        // intact.
        val text = "{\"msg\":\"héllo 你好\"}"
        assertEquals(text, CommonUtils.AESDecrypt(CommonUtils.AESEncrypt(text)))
        assertEquals(text, Util.AESDecrypt(Util.AESEncrypt(text)))
        // The version endpoint's body is CommonUtils ciphertext, while the logo file carries Util
        // ciphertext between two marker strings. So each key is checked against real server
        // output.
        val rest = JSONObject(CommonUtils.AESDecrypt(URL(AppConfig.domain + "api/app/ver").readText()))
        assertEquals(0, rest.getInt("code"))
        assertEquals(AppConfig.linkCNAppInfo!!.downUrl, rest.getJSONObject("data").getString("downUrl"))
        val logo = URL(AppConfig.logoPath).readText().substringAfter("NNN=").substringBefore("=NNN")
        assertEquals(AppConfig.domain, Util.AESDecrypt(logo))
    }

    // Rule: the interceptor decrypts a 2xx ciphertext and passes other bodies through.
    @Test
    fun responseDecryptInterceptor() {
        val cipher = CommonUtils.AESEncrypt("{\"code\":0}")
        // Port 0 lets the system pick a free port, which is read back through http.address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((path, status, body) in listOf(Triple("/ok", 200, cipher), Triple("/err", 500, cipher), Triple("/plain", 200, "plain text"))) {
            // The content length is the string length, which equals the byte count only because
            // these bodies are ASCII.
            http.createContext(path) { ex -> ex.sendResponseHeaders(status, body.length.toLong()); ex.responseBody.use { it.write(body.toByteArray()) } }
        }
        http.start()
        try {
            val client = OkHttpClient.Builder().addInterceptor(ResponseDecryptInterceptor()).build()
            fun get(path: String) = client.newCall(Request.Builder().url("http://127.0.0.1:${http.address.port}$path").build()).execute()
                .use { it.code to it.body!!.string() }
            assertEquals(200 to "{\"code\":0}", get("/ok"))
            // A 500 body passes through still encrypted, so error bodies are not decrypted.
            assertEquals(500 to cipher, get("/err"))
            // A 2xx body that isn't ciphertext passes through unchanged instead of failing the
            // call.
            assertEquals(200 to "plain text", get("/plain"))
        } finally {
            http.stop(0)
        }
    }

    // Rule: BaseObserver's success, failure (toast), invalid token (session cleared) and transport-error branches.
    @Test
    fun baseObserverBranches() {
        val calls = ArrayList<String>()
        // The observer records which branch ran and still calls the base class, so its toasts and
        // session clearing happen too.
        fun <T : BaseResponseEntity> observer() = object : BaseObserver<T>(Host.app, false) {
            override fun onSuccess(response: T) { calls += "success" }
            override fun onFailing(response: T) { calls += "failing ${response.code}"; super.onFailing(response) }
            override fun onError(e: Throwable) { calls += "error"; super.onError(e) }
        }
        val api = BusinessService.getInstance()
        api.appVer().subscribe(observer())
        api.appLogin("nobody@example.com", "abc12345").subscribe(observer())
        // A login for an unknown email takes the failing branch with code 1 and toasts the
        // server's message.
        assertEquals("User not registered", toast())
        loggedIn("observer@example.com")
        // An unknown session token fails with 990010 and clears the stored token and email.
        api.getUserinfo("not-a-session").subscribe(observer())
        assertEquals("", BaseMsg.getUserToken())
        assertEquals("", BaseMsg.getUserEmail())
        // A transport error takes onError and toasts the network-error string.
        Observable.error<AppInfo1>(IOException("connection reset")).subscribe(observer())
        assertEquals(Host.app.getString(R.string.toast_net_error), toast())
        assertEquals(listOf("success", "failing 1", "failing 990010", "error"), calls)
    }

    // Rule: server times (seconds) and dates formatted in the device's time zone.
    @Test
    fun dateFormatting() {
        // The default zone is saved so finally can restore it even if an assertion fails.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            // Server times are in seconds. The same instant reads eight hours later in Shanghai
            // than in UTC.
            assertEquals("2023-11-14 22:13:20", DateUtils.formatOrderTime(1700000000))
            assertEquals("2023-11-14 22:13", DateUtils.timeHM("1700000000"))
            // An empty string formats as time zero.
            assertEquals("1970-01-01 00:00", DateUtils.timeHM(""))
            // getDateToString1 takes milliseconds, unlike the two formatters above, which take
            // seconds.
            assertEquals("2023-11-14", DateUtils.getDateToString1(1700000000000))
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
            assertEquals("2023-11-15 06:13:20", DateUtils.formatOrderTime(1700000000))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    // Rule: the app info travels serialized (intents, saved state) with its data.
    @Test
    fun appInfoSerializes() {
        // Writes an AppInfo with Java serialization and reads it back. The nested link info must
        // survive, so every nested type has to be Serializable.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(AppInfo(0, AppConfig.linkCNAppInfo!!, "")) }.toByteArray()
        assertEquals(AppConfig.linkCNAppInfo!!.downUrl, (ObjectInputStream(bytes.inputStream()).readObject() as AppInfo).data.downUrl)
    }

    // Rule: LinearDividerDecoration paints the gaps its offsets leave, by orientation and last-item setting.
    @Test
    fun dividersPaintTheGapsTheyReserve() {
        // Lays out two 10-pixel items in a 100-pixel list with a 2-pixel divider, then records
        // every rectangle onDraw paints.
        fun bars(orientation: Int, lastDivider: Boolean): List<Rect> {
            val decoration = LinearDividerDecoration(orientation, Color.GRAY, 2, lastDivider)
            val list = RecyclerView(Host.app).apply {
                layoutManager = LinearLayoutManager(Host.app, orientation, false)
                adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun getItemCount() = 2
                    override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
                        object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(10, 10) }) {}
                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                }
                addItemDecoration(decoration)
                measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
                layout(0, 0, 100, 100)
            }
            val rects = ArrayList<Rect>()
            // The canvas subclass records only drawRect calls, so any other drawing call would go
            // unseen.
            decoration.onDraw(object : Canvas() {
                override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { rects += Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()) }
            }, list, RecyclerView.State())
            return rects
        }
        // Horizontal with a last divider: items sit at 0–10 and 12–22, dividers at 10–12 and
        // 22–24, each the full list height.
        assertEquals(listOf(Rect(10, 0, 12, 100), Rect(22, 0, 24, 100)), bars(RecyclerView.HORIZONTAL, true))
        // Vertical without a last divider: only the gap after the first item is painted, from 10
        // to 12, across the full width.
        assertEquals(listOf(Rect(0, 10, 100, 12)), bars(RecyclerView.VERTICAL, false))
    }
}
