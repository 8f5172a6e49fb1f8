/*
 * Robolectric tests of HomeActivity's tabs: the recommend list of site groups, and the top-up
 * tab's CommonH5Fragment with its JavaScript bridge named native. Each test builds HomeActivity,
 * taps a tab and pumps the looper. It then calls the fragment's bridge methods directly and checks
 * started intents, toasts, the clipboard, WebView state and the server's store.
 */
package com.prinono.scan.cn

import android.content.*
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.*
import com.lc.net.utils.*
import com.prinono.scan.cn.ui.activity.HomeActivity
import com.prinono.scan.cn.ui.fragment.CommonH5Fragment
import com.prinono.scan.cn.views.LoginMarkDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class HomePagesTest : AppTestBase() {
    /**
     * Tracked here rather than in AppTestBase's list, because home is built directly; closeHome
     * tears it down.
     */
    private var home: ActivityController<HomeActivity>? = null

    @After fun closeHome() { runCatching { home?.pause()?.stop()?.destroy() } }

    /**
     * The tab is tapped and the looper pumped, so the fragment's loading has finished before the
     * test reads it.
     */
    private fun home(tab: Int): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().also { home = it }.get()
        .also { it.findViewById<View>(tab).performClick(); Host.pump(it) }
    /**
     * Scrolls first so the row is bound, since findViewHolderForAdapterPosition returns null for a
     * row that is not laid out.
     */
    private fun RecyclerView.row(i: Int): View { scrollToPosition(i); Host.pump(null); return findViewHolderForAdapterPosition(i)!!.itemView }
    /**
     * nextStartedActivity removes the intent from Robolectric's queue, so each call sees the next
     * started intent.
     */
    private fun started(): Intent = shadowOf(Host.app).nextStartedActivity
    private fun clip() = Host.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
    private fun str(id: Int) = Host.app.getString(id)
    private fun h5(a: HomeActivity) = a.supportFragmentManager.fragments.single { it is CommonH5Fragment } as CommonH5Fragment

    @Test fun recommendTabOpensSitesFromThreeGroups() { // RecommendFragment
        val list = home(R.id.ll_tab_tj).findViewById<RecyclerView>(R.id.list_view)
        // Three groups with 8, 8 and 7 sites, each shown in a 4-column grid. Tapping a site sends
        // an ACTION_VIEW intent with its address.
        assertEquals(3, list.adapter!!.itemCount)
        val groups = (0..2).map { list.row(it).let { r -> r.findViewById<TextView>(R.id.name_txt).text to r.findViewById<RecyclerView>(R.id.item_list) } }
        assertEquals(listOf("Videos", "Music", "Live sports"), groups.map { it.first })
        assertEquals(listOf(8, 8, 7), groups.map { it.second.adapter!!.itemCount })
        assertTrue(groups.all { (it.second.layoutManager as GridLayoutManager).spanCount == 4 })
        assertEquals("Bilibili", groups[0].second.row(0).findViewById<TextView>(R.id.item_name).text)
        groups[0].second.row(0).performClick()
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://www.bilibili.com/", it.dataString) }
        groups[2].second.row(6).performClick()
        assertEquals("https://www.tanqiu.com/", started().dataString)
    }

    @Test fun topUpTabLoadsTheShopAndAnswersItsBridge() { // CommonH5Fragment and its `native` bridge
        val account = loggedIn("shop@example.com", memberDays = 30)
        // uid is stored again from the account, because the page URL carries it.
        BaseMsg.putInt(Host.app, "uid", account.uid)
        val activity = home(R.id.ll_tab_cz)
        val h5 = h5(activity)
        val web = h5.requireView().findViewById<WebView>(R.id.common_webview)
        assertEquals(str(R.string.main_cz), h5.requireView().findViewById<TextView>(R.id.title_txt).text)
        assertSame(h5, shadowOf(web).getJavascriptInterface("native"))
        // The page URL carries lang, channel, platform and uid, the MD5 of ANDROID_ID as uuid, a
        // positive t and an ip parameter.
        val url = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals(server.base + "/h5/topup", url.toString().substringBefore("?"))
        val uuid = CommonUtils.getMd5(Settings.Secure.getString(Host.app.contentResolver, Settings.Secure.ANDROID_ID))
        assertEquals(listOf("en", AppConfig.channel, "2", "${account.uid}", uuid),
            listOf("lang", "channel", "platform", "uid", "uuid").map { url.getQueryParameter(it) })
        assertTrue(url.getQueryParameter("t")!!.toLong() > 0 && url.getQueryParameter("ip") != null)

        // The expected token is the session key whose value is this very Account object.
        val token = store.sessions.entries.single { it.value === account }.key
        assertEquals(token, h5.getToken())
        // getQRCode returns Base64 that decodes to the account's invite code.
        assertEquals(account.inviteCode, String(Base64.decode(h5.getQRCode(), Base64.DEFAULT)))
        JSONObject(h5.getAppTokenEmail()).let { assertEquals(token, it.getString("token")); assertEquals(account.email, it.getString("email")) }
        h5.showRegisterDialog()
        assertTrue(ShadowDialog.getLatestDialog() is LoginMarkDialog)
        // An order reply with code 0 whose data is itself a JSON string. Here the purchase ends in
        // the cancel toast.
        h5.googlePay("{\"code\":0,\"data\":\"{\\\"orderId\\\":\\\"SI1\\\",\\\"productId\\\":\\\"vip_month\\\"}\"}")
        Host.pump(activity)
        assertEquals(str(R.string.toast_cancel_pay), toast())
        h5.telPhone("10086")
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:10086", it.dataString) }
        h5.copyEmail("support@standin.local")
        assertEquals("support@standin.local", clip())
        assertEquals(str(R.string.copy_success), toast())
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        val pages = shadowOf(web).webViewClient // the shop's own links stay with the bridge, other sites open outside
        // For an outside address, shouldOverrideUrlLoading returns true, the WebView keeps its
        // page and the address goes out as an intent. A shop address is loaded inside the WebView.
        assertTrue(pages.shouldOverrideUrlLoading(web, "https://elsewhere.example/offer"))
        assertEquals(url.toString(), shadowOf(web).lastLoadedUrl)
        assertEquals("https://elsewhere.example/offer", started().dataString)
        pages.shouldOverrideUrlLoading(web, server.base + "/h5/paypal")
        assertEquals(server.base + "/h5/paypal", shadowOf(web).lastLoadedUrl)

        // After the page is blanked, pulling to refresh must load the original shop URL again.
        web.loadUrl("about:blank")
        h5.requireView().findViewById<SmartRefreshLayout>(R.id.swipe_refresh).autoRefresh()
        waitFor(activity) { shadowOf(web).lastLoadedUrl == url.toString() }

        // zhifubaoPay opens the address outside the app and sets czFlag. After a day is added on
        // the server, resuming must bring the stored expiry up to the server's value.
        h5.zhifubaoPay(server.base + "/h5/paypal")
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(server.base + "/h5/paypal", it.dataString) }
        assertTrue(BaseMsg.czFlag)
        account.expireTime += 86400
        home!!.pause().resume()
        waitFor(activity) { BaseMsg.userGoodsExpireTime == account.expireTime }
    }

    @Test fun googlePayAndPendingPurchaseBranches() { // googlePay's order reply, getAppTokenEmail resends a stored purchase
        val account = loggedIn(memberDays = 0)
        val activity = home(R.id.ll_tab_cz)
        val h5 = h5(activity)
        // A nonzero code shows the reply's msg as a toast.
        h5.googlePay("{\"code\":1,\"msg\":\"Product sold out\"}")
        assertEquals("Product sold out", toast())
        // Stores a completed purchase under the google_* keys as if it had not yet been reported.
        for ((k, v) in listOf("google_orderid" to "SI7", "google_purchaseId" to "GPA.1", "google_purchaseToken" to "tok")) BaseMsg.putString(Host.app, k, v)
        h5.getAppTokenEmail()
        // getAppTokenEmail sends the stored purchase to the server, and the stored order id is
        // cleared afterwards.
        waitFor(activity) { BaseMsg.getGoogleString("google_orderid") == null }
        store.purchases.last().let { assertEquals(listOf("SI7", "GPA.1", "tok"), listOf(it.orderId, it.purchaseId, it.purchaseToken)); assertSame(account, it.account) }
    }
}
