package com.prinono.scan.cn

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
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
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OlderScreensTest : AppTestBase() {

    private fun webView(activity: android.app.Activity) = shadowOf(activity.findViewById<WebView>(R.id.web_view))

    // Job 21: MainActivity shows the device user and the first line; about and nav open; nav's links and error page.
    @Test
    fun mainNavAndPrivacy() {
        AppConfig.firstOpen = true
        BaseMsg.putString(Host.app, "APP_INFO", Gson().toJson(AppInfo(0, AppConfig.linkCNAppInfo!!, "")))
        val params = RequestParams().apply {
            add("", Util.AESEncrypt("{\"plat\":\"android\",\"channel\":\"${AppConfig.channel}\",\"ver\":\"${AppConfig.version}\",\"uuid\":\"older-device\"}"))
        }
        var user: String? = null
        Util.DoPost(AppConfig.API.loginUrl, params, { user = Util.AESDecrypt(it) }, { _, _ -> })
        waitFor(null) { user != null }
        BaseMsg.putString(Host.app, "APP_USER_INFO", user)
        store.guests["older-device"]!!.expireTime = System.currentTimeMillis() / 1000 + 86400
        val data = JSONObject(user!!).getJSONObject("data")

        val main = open(MainActivity::class.java)
        assertEquals(data.getString("uuid"), main.findViewById<TextView>(R.id.txtUID).text.toString())
        assertEquals(data.getString("expireTime"), main.findViewById<TextView>(R.id.lblExpiration).text.toString())
        val line = main.findViewById<Button>(R.id.btnLineName)
        waitFor(main) { line.text == "Hong Kong 01" }
        assertEquals("127.0.0.1", AppConfig.chooseNode.ip)
        main.findViewById<android.view.View>(R.id.btnMore).performClick()
        opened(AboutusActivity::class.java)
        main.findViewById<android.view.View>(R.id.btnNav).performClick()
        val nav = opened(NavActivity::class.java)
        assertTrue(webView(nav).lastLoadedUrl.startsWith(AppConfig.linkCNAppInfo!!.navUrl + "?"))
        val client = webView(nav).webViewClient
        val view = nav.findViewById<WebView>(R.id.web_view)
        assertTrue(client.shouldOverrideUrlLoading(view, "js://webview?url=example.com/page"))
        val outside = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("http://example.com/page"), outside.action to outside.data)
        client.onReceivedError(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(AppConfig.linkCNAppInfo!!.navUrl)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        assertEquals("file:///android_asset/linkFail.html", webView(nav).lastLoadedUrl)

        assertEquals("file:///android_asset/privacy.html", webView(open(PrivacyActivity::class.java)).lastLoadedUrl)
    }
}
