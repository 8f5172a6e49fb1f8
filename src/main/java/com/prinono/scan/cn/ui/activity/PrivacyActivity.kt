/*
 * Shows the privacy policy bundled in the app's assets in a WebView, with dark status-bar text and
 * a back button that finishes the activity. AppConfig records this as the current page before the
 * layout is set.
 */
package com.prinono.scan.cn.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.lc.net.utils.AppConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.libs.StatusBarUtils

class PrivacyActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var btnBack: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.setCurrentAppPage(AppConfig.AppPageName.PrivacyActivity)
        setContentView(R.layout.activity_privacy)
        StatusBarUtils.setStatusTextColor(true, this@PrivacyActivity, "")
        btnBack = findViewById(R.id.btn_back)
        btnBack.setOnClickListener {
            finish()
        }
        webView = findViewById(R.id.web_view)
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }
        // The page is read from the app's assets, so it needs no network.
        webView.loadUrl("file:///android_asset/privacy.html")
    }
}
