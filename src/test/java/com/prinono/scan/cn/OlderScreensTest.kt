/*
 * Covers MainActivity, NavActivity and PrivacyActivity. These screens reach the server through
 * Util.DoPost with AES-wrapped bodies rather than through the service layer. deviceUser logs a
 * device in the way the app does and saves the reply where MainActivity reads it, so it must run
 * before MainActivity opens. The nav test drives the WebViewClient directly through Robolectric's
 * shadow, passing it request and error objects built in the test. Private listener and
 * service-connection fields are reached by reflection.
 */
package com.prinono.scan.cn

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.webkit.WebResourceRequest
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.lc.net.model.AppInfo
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.loopj.android.http.RequestParams
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.ui.activity.AboutusActivity
import com.prinono.scan.cn.ui.activity.MainActivity
import com.prinono.scan.cn.ui.activity.NavActivity
import com.prinono.scan.cn.ui.activity.PrivacyActivity
import com.prinono.scan.cn.xsocks.XSocksService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OlderScreensTest : AppTestBase() {

    private fun webView(activity: android.app.Activity) = shadowOf(activity.findViewById<WebView>(R.id.web_view))

    /**
     * Feeds the nav page's client a host-lookup failure for the nav URL. mainFrame chooses whether
     * the failure hits the page itself or one of its resources.
     */
    private fun error(nav: NavActivity, mainFrame: Boolean) = webView(nav).webViewClient.onReceivedError(nav.findViewById(R.id.web_view), object : WebResourceRequest {
        override fun getUrl() = Uri.parse(AppConfig.linkCNAppInfo!!.navUrl)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }, object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })

    /** The device user MainActivity shows, logged in at loginUrl and stored as the app stores it. */
    private fun deviceUser(): JSONObject {
        // Saving app info with firstOpen set gives MainActivity the links it reads at start, such
        // as the nav URL.
        AppConfig.firstOpen = true
        BaseMsg.putString(Host.app, "APP_INFO", Gson().toJson(AppInfo(0, AppConfig.linkCNAppInfo!!, "")))
        val params = RequestParams().apply {
            // The login body is a single unnamed parameter holding the encrypted device JSON.
            add("", Util.AESEncrypt("{\"plat\":\"android\",\"channel\":\"${AppConfig.channel}\",\"ver\":\"${AppConfig.version}\",\"uuid\":\"older-device\"}"))
        }
        var user: String? = null
        // DoPost answers asynchronously, so the decrypted reply is polled until it is set. The
        // failure callback is ignored.
        Util.DoPost(AppConfig.API.loginUrl, params, { user = Util.AESDecrypt(it) }, { _, _ -> })
        waitFor(null) { user != null }
        BaseMsg.putString(Host.app, "APP_USER_INFO", user)
        // The login creates a guest keyed by the device uuid; its expiry is set a day ahead before
        // the screen loads.
        store.guests["older-device"]!!.expireTime = System.currentTimeMillis() / 1000 + 86400
        return JSONObject(user!!).getJSONObject("data")
    }

    // MainActivity shows the device user and the first line; about and nav open; nav's links and error page.
    @Test
    fun mainNavAndPrivacy() {
        val data = deviceUser()

        val main = open(MainActivity::class.java)
        assertEquals(data.getString("uuid"), main.findViewById<TextView>(R.id.txtUID).text.toString())
        // The expiry label shows the raw expireTime value from the login reply, not a formatted
        // date.
        assertEquals(data.getString("expireTime"), main.findViewById<TextView>(R.id.lblExpiration).text.toString())
        val line = main.findViewById<Button>(R.id.btnLineName)
        // The line name comes from a separate request, and the first line is also saved as the
        // chosen node.
        waitFor(main) { line.text == "Hong Kong 01" }
        assertEquals("127.0.0.1", AppConfig.chooseNode.ip)
        main.findViewById<android.view.View>(R.id.btnMore).performClick()
        opened(AboutusActivity::class.java)
        main.findViewById<android.view.View>(R.id.btnNav).performClick()
        val nav = opened(NavActivity::class.java)
        // The nav URL is loaded with a query string appended.
        assertTrue(webView(nav).lastLoadedUrl.startsWith(AppConfig.linkCNAppInfo!!.navUrl + "?"))
        val client = webView(nav).webViewClient
        val view = nav.findViewById<WebView>(R.id.web_view)
        assertTrue(client.shouldOverrideUrlLoading(view, "js://webview?url=example.com/page"))
        val outside = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("http://example.com/page"), outside.action to outside.data)
        val page = webView(nav).lastLoadedUrl
        error(nav, false) // a failed picture or script keeps the page
        assertEquals(page, webView(nav).lastLoadedUrl)
        // Only a main-frame failure swaps in the bundled failure page.
        error(nav, true)
        assertEquals("file:///android_asset/linkFail.html", webView(nav).lastLoadedUrl)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(nav.findViewById(R.id.swipe_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Pull to refresh reloads the page that failed, not the failure page.
        assertEquals(page, webView(nav).lastLoadedUrl)

        assertEquals("file:///android_asset/privacy.html", webView(open(PrivacyActivity::class.java)).lastLoadedUrl)
    }

    // A failed line request is told and connecting without a line leaves no spinner;
    // the VPN binding ends with the screen even after the service went away.
    @Test
    fun mainWithoutLines() {
        deviceUser()
        // The test expects a line request to this address to fail. With no chosen node, the
        // connect tap has nothing to connect to.
        AppConfig.API.lineUrl = "http://127.0.0.1:1/line"
        AppConfig.chooseNode = null
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = c.get()
        // The failed line request shows up as the network-error toast.
        waitFor(main) { toast() == main.getString(R.string.toast_net_error) }
        main.findViewById<View>(R.id.btn_connect).performClick()
        Host.pump(main)
        assertEquals(View.GONE, main.findViewById<View>(R.id.imgLoading).visibility)
        val vpn = MainActivity::class.java.getDeclaredField("mServiceConnection").apply { isAccessible = true }.get(main) as ServiceConnection
        // The service is reported gone before the screen ends, yet destroying the activity must
        // still unbind the same connection.
        vpn.onServiceDisconnected(ComponentName(Host.app, XSocksService::class.java))
        c.pause().stop().destroy()
        assertTrue(shadowOf(Host.app).unboundServiceConnections.contains(vpn))
    }
}
