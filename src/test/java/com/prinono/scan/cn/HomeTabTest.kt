/*
 * Drives HomeActivity's MainFragment and LinesActivity from start to finish under Robolectric: the
 * connect button, the notice row and banners, the expiry line and top-up dialogs, feedback, the
 * line list and the VPN teardown. Each test logs in a user with a chosen number of member days and
 * builds HomeActivity, which is kept in homes. It then clicks views and uses waitFor to pump Host
 * until the app settles. The VPN state counts only when XSocksService.status and
 * AppConfig.vpnConnectState agree. The server that was actually dialled comes from the xsocks log.
 * AppConfig's line fields are global, so they are reset before each test and the VPN is
 * disconnected after it.
 */
package com.prinono.scan.cn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lc.net.http.api.BusinessService
import com.lc.net.model.*
import com.lc.net.utils.*
import com.prinono.scan.cn.libs.AppHelper
import com.prinono.scan.cn.ui.activity.*
import com.prinono.scan.cn.ui.fragment.*
import com.prinono.scan.cn.views.*
import com.prinono.scan.cn.xsocks.XSocksService
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

class HomeTabTest : AppTestBase() {
    // Holds the controller of every HomeActivity that home() builds. The password test removes its
    // own entry once it has destroyed it, so @After does not destroy that activity again.
    private val homes = ArrayList<ActivityController<HomeActivity>>()

    // AppConfig lives for the whole process. Without this reset, a chosen or temporary line left
    // by an earlier test would change the line that home picks.
    @Before fun reset() {
        AppConfig.netConnect = AppConfig.NetConnectState.ONLINE
        AppConfig.chooseNode = null; AppConfig.tempChangeNode = null; AppConfig.nodes = null
    }

    // The disconnect command goes to the service first so that no VPN state carries over.
    // runCatching lets the rest of the teardown go on if a controller is already destroyed.
    @After fun closeHomes() {
        Host.vpnService.onStartCommand(Intent("disconnect"), 0, 0); Host.pump(null)
        homes.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().also { homes += it }.get()
    // The id is looked up in the first MainFragment's view, not the activity's. requireView throws
    // if that fragment has no view yet.
    private fun <T : View> HomeActivity.v(id: Int): T =
        supportFragmentManager.fragments.first { it is MainFragment }.requireView().findViewById(id)
    // In these tests, memberDays 30 gives a member who can connect, and 0 gives a logged-in
    // non-member who gets the top-up dialog.
    private fun user(days: Int) = loggedIn("u${System.nanoTime()}@example.com", memberDays = days)

    // Uses reflection to read the private model field of the object Glide keeps under this tag
    // key. The tests compare that value with drawable ids such as R.drawable.connected.
    private fun image(v: ImageView): Any? = v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        .let { r -> r.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(r) }

    // Both values must agree, so a status that the service has changed but the app has not yet
    // mirrored keeps the wait going.
    private fun vpn(s: String) = Host.vpnService.status == s && AppConfig.vpnConnectState == s
    private fun server() = ShadowLog.getLogsForTag("xsocks").last { it.msg.startsWith("connect") }.msg.substringAfter("server=").substringBefore(" ")
    private fun line(home: HomeActivity) = home.v<TextView>(R.id.line_txt).text.toString()

    // Home must be disconnected with a line already chosen, because clicking the button toggles
    // the connection.
    private fun connect(home: HomeActivity, server: String) {
        home.v<ImageView>(R.id.main_gif).performClick()
        waitFor(home) { vpn("connected_text") }
        assertEquals(server, server())
        assertEquals(R.drawable.connected, image(home.v(R.id.main_gif)))
    }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()
    private fun str(id: Int) = Host.app.getString(id)
    private fun next() = shadowOf(Host.app).nextStartedActivity
    // Stores, as the current user, the data that appLogin returns for empty credentials, which
    // makes the user a guest.
    private fun guest() = BaseMsg.putUserInfoDataSp(Host.app, BusinessService.getInstance().appLogin("", "").blockingFirst().data)
    // The banner widget's first child is the ViewPager; the tests count the pages through its
    // adapter and tap its children.
    private fun pager(home: HomeActivity) = home.v<ViewGroup>(R.id.banner_live).getChildAt(0) as ViewPager

    @Test fun memberConnectsAndDisconnectsOnTheChosenLine() { // Connect button over XSocksService
        user(30)
        val home = home()
        val button = home.v<ImageView>(R.id.main_gif)
        // No line is set in AppConfig, so home has to choose "Hong Kong 01" by itself before the
        // first connect.
        waitFor(home) { line(home) == "Hong Kong 01" && vpn("disconnected") }
        connect(home, "127.0.0.1:8388")
        button.performClick()
        waitFor(home) { vpn("disconnected") }
        assertEquals(R.drawable.disconnected, image(button))
    }

    @Test fun connectButtonByAccountState() { // Guide, register/top-up dialog, no line, offline
        val home = home()
        val button = home.v<ImageView>(R.id.main_gif)
        button.performClick()
        // The states build on one another: logged out opens GuideActivity, a guest gets the
        // register dialog, a non-member gets the top-up dialog, and a member with no line gets a
        // toast.
        assertEquals(GuideActivity::class.java.name, next().component!!.className)
        guest(); button.performClick()
        assertEquals(str(R.string.register_to_gift), dialogText(R.id.tv_text))
        user(0); button.performClick()
        assertEquals(str(R.string.cz_to_gift), dialogText(R.id.tv_text))
        user(30)
        // The count is taken before the offline click. Offline must add the jcwl view through the
        // window manager and show no new dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        button.performClick()
        assertEquals(str(R.string.toast_select_line), toast())
        AppConfig.chooseNode = Lines(name = "Hong Kong 01", ip = "127.0.0.1", port = "8388")
        AppConfig.netConnect = AppConfig.NetConnectState.OFFLINE
        button.performClick(); Host.pump(home)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(home.windowManager).views.any { it.has(str(R.string.jcwl)) })
    }

    @Test fun homeFollowsLoginStateAndBannerTaps() { // Notice row, banners by state, banner taps
        val home = home()
        waitFor(home) { pager(home).childCount > 0 }
        assertEquals("Welcome! Log in to get started", home.v<TextView>(R.id.notice_name).text)
        home.v<View>(R.id.notice_linear).performClick()
        assertEquals(server.base + "/h5/notice", next().dataString)
        // Logged out, the pager has two banners, and tapping the first opens RegisterActivity with
        // comefrom=home. After login it has one banner.
        assertEquals(2, pager(home).adapter!!.count)
        pager(home).getChildAt(0).performClick()
        next().let { assertEquals(RegisterActivity::class.java.name to "home", it.component!!.className to it.getStringExtra("comefrom")) }
        user(30)
        // RouteTransfer(3) makes home read the user again, which swaps the notice text, its link
        // and the banners to the member versions.
        EventBus.getDefault().post(RouteTransfer(3))
        waitFor(home) { pager(home).childCount == 1 }
        assertEquals("Thanks for using the service", home.v<TextView>(R.id.notice_name).text)
        home.v<View>(R.id.notice_linear).performClick()
        assertEquals(server.base + "/h5/member-notice", next().dataString)
        pager(home).getChildAt(0).performClick(); Host.pump(home)
        // The member's banner does two things: it switches home to the CommonH5Fragment tab and it
        // opens CommonH5Activity with the topup url.
        assertTrue(home.supportFragmentManager.fragments.single { it.isVisible } is CommonH5Fragment)
        next().let { assertEquals(CommonH5Activity::class.java.name to server.base + "/h5/topup", it.component!!.className to it.getStringExtra("url")) }
    }

    // A depth-first search of the view tree for a TextView whose text is exactly this string.
    private fun View.has(text: String): Boolean = (this is TextView && this.text.toString() == text) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).has(text) })

    // Builds the banner config as an array of {code, banners}, where banners is itself a JSON
    // string. For example, "afterLogin" to 2 gives two entries under the code afterLogin.
    private fun banners(vararg lists: Pair<String, Int>) = JSONArray(lists.map { (code, n) ->
        JSONObject().put("code", code).put("banners", JSONArray(List(n) { JSONObject().put("imgUrl", "i").put("detailUrl", "").put("imgUrlEn", "i") }).toString())
    }).toString()

    @Test fun bannerChoiceByLoginAndPayerState() { // MainFragmentPresenter.bannerView
        fun shown(home: HomeActivity, state: () -> Unit): Int {
            // Posting RouteTransfer(3) and pumping makes the fragment choose banners again for the
            // state just set. The page count tells which list was chosen.
            state(); EventBus.getDefault().post(RouteTransfer(3)); Host.pump(home); return pager(home).adapter!!.count
        }
        // The lists have 1 to 4 banners, so the count names the list: logged out and guest get
        // beforeLogin, a member who is still a new payer gets beforeRecharge, and isNewPayer 0
        // gets afterRecharge.
        AppConfig.linkCNAppInfo!!.banners = banners("beforeLogin" to 1, "afterLogin" to 2, "beforeRecharge" to 3, "afterRecharge" to 4)
        var home = home()
        assertEquals(1, pager(home).adapter!!.count)
        assertEquals(1, shown(home) { guest() })
        assertEquals(3, shown(home) { user(30) })
        assertEquals(4, shown(home) { BaseMsg.putInt(Host.app, "isNewPayer", 0) })
        pager(home).getChildAt(0).performClick()
        // detailUrl is empty, so tapping a banner starts no activity.
        assertNull(next())
        BaseMsg.clearUserInfo(Host.app)
        // With only afterLogin in the config, home hides the banner row while logged out. A
        // logged-in user gets afterLogin whatever their payer state.
        AppConfig.linkCNAppInfo!!.banners = banners("afterLogin" to 2)
        home = home()
        assertEquals(View.GONE, home.v<View>(R.id.banner_linear).visibility)
        assertEquals(2, shown(home) { user(0) })
        assertEquals(2, shown(home) { BaseMsg.putInt(Host.app, "isNewPayer", 0) })
    }

    @Test fun expiryLineAndTopUpDialogsAfterUserRefresh() { // RouteTransfer(3) → expiry highlight, GoCzDialog / GoCzRegisterDialog("3")
        val account = user(30)
        val home = home()
        val time = home.v<TextView>(R.id.time)
        // Sets the expiry on the server's account record and has AppHelper fetch the user again.
        // It then waits until the time row ends with the formatted date and returns that date.
        fun refresh(expire: Long): String {
            account.expireTime = expire
            val date = DateUtils.timeHM(expire.toString())
            AppHelper.getUserInfo(home)
            waitFor(home) { time.text.endsWith(date) }
            return date
        }
        val date = refresh(account.expireTime)
        assertEquals(str(R.string.home_time) + date, time.text.toString())
        (time.text as Spanned).run { getSpans(0, length, ForegroundColorSpan::class.java).single().let {
            assertEquals(date to 0xFFD50000.toInt(), subSequence(getSpanStart(it), getSpanEnd(it)).toString() to it.foregroundColor) } }
        // With the account's first expiry, the refresh shows GoCzDialog. Moving the expiry one day
        // later adds no dialog.
        assertTrue(ShadowDialog.getLatestDialog() is GoCzDialog)
        val shown = ShadowDialog.getShownDialogs().size
        refresh(account.expireTime + 86400)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // With isNewPayer 0 and the expiry one day away, the refresh shows GoCzRegisterDialog
        // titled member_expire. The refresh two days out adds nothing more, leaving one more
        // dialog than before.
        BaseMsg.putInt(Host.app, "isNewPayer", 0)
        refresh(System.currentTimeMillis() / 1000 + 86400)
        assertTrue(ShadowDialog.getLatestDialog() is GoCzRegisterDialog)
        assertEquals(str(R.string.member_expire), dialogText(R.id.tv_title))
        refresh(System.currentTimeMillis() / 1000 + 2 * 86400)
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun feedbackStarsThenTextReachTheServer() { // FeedbackDialog → FeedbackTextDialog → feedback
        val account = user(30)
        val home = home()
        home.v<View>(R.id.feedback).performClick()
        // Child 3 of the rating bar is the fourth star, which the server records as star 4.
        // Tapping it opens the text dialog.
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.ratingBar).getChildAt(3).performClick()
        (ShadowDialog.getLatestDialog() as FeedbackTextDialog).run {
            findViewById<EditText>(R.id.et_text).setText("  Fast lines  "); findViewById<View>(R.id.sure).performClick() }
        waitFor(home) { toast() == str(R.string.feedback_success) }
        // The content reaches the server trimmed, with "  Fast lines  " becoming "Fast lines", and
        // it is tied to the logged-in account.
        store.feedback.last().let { assertEquals(4, it.star); assertEquals("Fast lines", it.content); assertSame(account, it.account) }
    }

    // Only the rows that the RecyclerView has laid out are its children; the test expects all
    // five.
    private fun rows(lines: LinesActivity) = lines.findViewById<RecyclerView>(R.id.rv_node).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun linesArePingedChosenAndPickedUpByHomeWhichReconnects() { // LinesActivity + NodeAdapter + MainFragment.refreshPage
        user(30)
        val home = home()
        waitFor(home) { line(home) == "Hong Kong 01" }
        connect(home, "127.0.0.1:8388")
        home.v<View>(R.id.line_linear).performClick()
        val lines = opened(LinesActivity::class.java)
        // A row counts as pinged once its ip_info reads digits followed by "ms", such as "12ms".
        waitFor(lines) { rows(lines).size == 5 && rows(lines).all { it.text(R.id.ip_info).matches(Regex("\\d+ms")) } }
        assertEquals(listOf("Hong Kong 01", "Tokyo 01", "Los Angeles 01", "Singapore 01", "Dominica 01"), rows(lines).map { it.text(R.id.country_name) })
        assertEquals(listOf(str(R.string.connected)) + List(4) { str(R.string.unconnected) }, rows(lines).map { it.text(R.id.tv_checked) })
        lines.findViewById<SmartRefreshLayout>(R.id.swipe_refresh).autoRefresh()
        // The list is cut to one line, then the test waits for five again, which proves that the
        // refresh loaded the lines again.
        AppConfig.nodes = AppConfig.nodes!!.take(1)
        waitFor(lines) { AppConfig.nodes!!.size == 5 }
        // A member who taps Tokyo finishes LinesActivity and stores Tokyo in tempChangeNode. Home
        // picks it up on resume and reconnects to Tokyo's address.
        rows(lines)[1].findViewById<View>(R.id.node_info).performClick()
        assertTrue(lines.isFinishing)
        assertEquals("Tokyo 01", AppConfig.tempChangeNode!!.name)
        homes[0].pause().resume()
        assertEquals("Tokyo 01", line(home))
        waitFor(home) { server() == "127.0.0.2:8389" && vpn("connected_text") }
    }

    @Test fun linesForANonMemberAndTheConnectedRowMatch() { // NodeAdapter's node match, non-member taps
        user(0)
        val tokyo = Lines(2, "Tokyo 01", "jp", "127.0.0.2", "aes-256-cfb", "8389", 1, "standin2", "tcp")
        // Four lines that differ from tempChangeNode: the first by name and id, the second only by
        // id and pingTime, the third by password and the fourth by port. Only the second row is
        // marked connected, so the match ignores id and pingTime but not the password or the port.
        AppConfig.nodes = listOf(tokyo.copy(id = 1, name = "Hong Kong 01"), tokyo, tokyo.copy(passwd = "other"), tokyo.copy(port = "1"))
        AppConfig.tempChangeNode = tokyo.copy(id = 9, pingTime = "3ms")
        val lines = open(LinesActivity::class.java)
        val label = lines.findViewById<TextView>(R.id.lblNodata)
        // The test waits for the no-data label, hides it and pulls again. The label must come
        // back, and the refresh must end in RefreshState.None within the idled time.
        waitFor(lines) { label.visibility == View.VISIBLE }
        val refresh = lines.findViewById<SmartRefreshLayout>(R.id.swipe_refresh) // pulling again with no lines ends the refresh
        label.visibility = View.GONE
        refresh.autoRefresh(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor(lines) { label.visibility == View.VISIBLE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(RefreshState.None, refresh.state)
        assertEquals(listOf(R.string.unconnected, R.string.connected, R.string.unconnected, R.string.unconnected).map(::str), rows(lines).map { it.text(R.id.tv_checked) })
        // A non-member who taps a line gets the top-up dialog. LinesActivity stays open and
        // tempChangeNode keeps id 9.
        rows(lines)[0].findViewById<View>(R.id.node_info).performClick()
        assertEquals(str(R.string.cz_to_gift), dialogText(R.id.tv_text))
        assertFalse(lines.isFinishing)
        assertEquals(9, AppConfig.tempChangeNode!!.id)
    }

    @Test fun memberWhoseLinesCameBackEmpty() { // An empty line list; the VPN binding ends with home even after the service went away
        user(30).expireTime = System.currentTimeMillis() / 1000 - 1 // membership ended on the server only
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The condition is always false, so this just pumps for two seconds.
        Host.waitFor(c.get(), 2) { false }
        assertNull(AppConfig.chooseNode)
        val fragment = c.get().supportFragmentManager.fragments.first { it is MainFragment }
        // Reflection on the private mServiceConnection gives the same connection object that
        // MainFragment bound with.
        val vpn = MainFragment::class.java.getDeclaredField("mServiceConnection").apply { isAccessible = true }.get(fragment) as ServiceConnection
        vpn.onServiceDisconnected(ComponentName(Host.app, XSocksService::class.java))
        c.pause().stop().destroy()
        // Even after onServiceDisconnected, destroying home still unbinds this connection.
        assertTrue(shadowOf(Host.app).unboundServiceConnections.contains(vpn))
    }

    @Test fun passwordChangeWhileConnectedDisconnectsWhenHomeIsDestroyed() { // MainFragment.onDestroy
        user(30)
        val home = home()
        waitFor(home) { line(home) == "Hong Kong 01" }
        connect(home, "127.0.0.1:8388")
        home.findViewById<View>(R.id.ll_tab_mine).performClick(); Host.pump(home)
        home.supportFragmentManager.fragments.single { it is MineFragment }.requireView().findViewById<View>(R.id.set_linear).performClick()
        val settings = opened(SettingActivity::class.java)
        settings.findViewById<View>(R.id.modify_pw).performClick()
        ShadowDialog.getLatestDialog().run { findViewById<EditText>(R.id.ps_edit1).setText("new12345"); findViewById<EditText>(R.id.ps_edit2).setText("new12345"); findViewById<View>(R.id.comform_txt).performClick() }
        waitFor(settings) { ShadowDialog.getLatestDialog() is UpdatePsSuccessDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.comform_txt).performClick()
        // Confirming the success dialog finishes home. Only when home is destroyed does the VPN
        // disconnect, and LoginActivity is the activity then opened.
        assertTrue(home.isFinishing)
        // The entry is removed so that @After does not destroy this controller a second time.
        homes.removeAt(0).pause().stop().destroy()
        waitFor(null) { Host.vpnService.status == "disconnected" }
        opened(LoginActivity::class.java)
    }
}
