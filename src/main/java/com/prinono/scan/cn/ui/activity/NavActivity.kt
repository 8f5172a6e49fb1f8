/*
 * Shows a remote navigation page in a WebView with a back button, a progress bar and
 * pull-to-refresh. onCreate builds the address from AppConfig's navUrl plus a refresh value,
 * stores it in loadUrl and loads it, so each pull reloads that same address. WebView callbacks
 * drive the UI: progress shows or hides the bar, a finished page stops the spinner, and a
 * main-frame error shows the bundled failure page. Links with the js scheme never load in the
 * view.
 */
package com.prinono.scan.cn.ui.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lc.net.utils.AppConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.libs.StatusBarUtils
import com.prinono.scan.cn.libs.Util

class NavActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var btnBack: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Starts as the bundled failure page and is replaced in onCreate by the remote address;
     * pull-to-refresh reloads this value, not whatever page is currently shown.
     */
    var loadUrl = "file:///android_asset/linkFail.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.setCurrentAppPage(AppConfig.AppPageName.NavActivity)
        setContentView(R.layout.activity_nav)

        try {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (_: Exception) {
        }
        StatusBarUtils.setStatusTextColor(true, this@NavActivity, "")
        btnBack = findViewById(R.id.btn_back)
        btnBack.setOnClickListener {
            finish()
        }

        // 初始化进度条
        progressBar = findViewById(R.id.progress_bar)
        progressBar.progress = 0

        //下拉刷新
        swipeRefresh = findViewById(R.id.swipe_refresh)
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        // This listener reads webView, which is assigned further down; it runs only on a user pull
        // after onCreate returns, so the lateinit is set by then. onPageFinished clears
        // isRefreshing.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = true
            webView.loadUrl(loadUrl)
        }
        // Returning true while the page is scrolled down lets the WebView scroll up instead; a
        // refresh can start only at scrollY 0.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            webView.scrollY > 0
        }

        // 初始化 WebView
        webView = findViewById(R.id.web_view)
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        // 设置 WebChromeClient，显示加载进度
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar is hidden but its value is kept; any lower value shows it again,
                // so each new load makes it reappear.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.progress = newProgress
                    progressBar.visibility = View.VISIBLE
                }
            }
        }

        val urlWithVersion = "${AppConfig.getLinkCNAppInfo()?.navUrl}?${AppConfig.getRandomRefreshValue()}"
        loadUrl = if (!urlWithVersion.startsWith("http://") && !urlWithVersion.startsWith("https://")) "http://" +urlWithVersion else urlWithVersion
        webView.loadUrl(loadUrl)
        webView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            Util.LogPrint("$scrollY============")
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                // 拦截特定URL
                if (uri.scheme == "js") {
                    if (uri.authority == "webview"){
                        println("js调用了Android的方法")
                        var url = uri.getQueryParameter("url")?:""
                       url = if (!url.startsWith("http://") && !url.startsWith("https://")) "http://$url" else url

                        val targetUri = Uri.parse(url)
                        val newintent = Intent(Intent.ACTION_VIEW, targetUri)
                        startActivity(newintent)
                    }
                    // 处理特定URL的逻辑
                    return true // 表示拦截该URL
                }
                // Any other scheme gets the default handling, which lets this WebView load it.
                return super.shouldOverrideUrlLoading(view, url)
            }


            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only a failed page shows the failure page; loadUrl stays for pull to refresh.
                if (request?.isForMainFrame == true) {
                    webView.loadUrl("file:///android_asset/linkFail.html")
                }
            }
        }

    }
}
