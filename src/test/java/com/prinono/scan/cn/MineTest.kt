/*
 * Checks the mine tab of HomeActivity and the settings and about screens it leads to. It covers
 * logged-out users, guests, members and users whose membership has run out. Helpers open
 * HomeActivity, tap the mine tab, find views inside the single MineFragment and pop the next
 * started activity, so each click is followed by a check of where it led. The user area is redrawn
 * by posting RouteTransfer(3) on EventBus after the stored user changes. Settings actions travel
 * over the websocket, so the settings helper waits for the socket to open and tap waits for the
 * matching action message before any result is read.
 */
package com.prinono.scan.cn

import android.app.Activity
import android.content.*
import android.view.View
import android.webkit.WebView
import android.widget.*
import com.lc.net.http.api.BusinessService
import com.lc.net.model.RouteTransfer
import com.lc.net.utils.*
import com.prinono.scan.cn.libs.AppHelper
import com.prinono.scan.cn.ui.activity.*
import com.prinono.scan.cn.ui.fragment.*
import com.prinono.scan.cn.views.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class MineTest : AppTestBase() {
    private fun str(id: Int) = Host.app.getString(id)
    /**
     * nanoTime makes each email unique, so repeated logins in one test create separate accounts.
     */
    private fun user(days: Int = 30) = loggedIn("m${System.nanoTime()}@example.com", memberDays = days)
    private fun mine(): HomeActivity = open(HomeActivity::class.java).also { it.findViewById<View>(R.id.ll_tab_mine).performClick(); Host.pump(it) }
    /**
     * single throws if the home shell holds no MineFragment or more than one, so every lookup also
     * checks the tab shows exactly one.
     */
    private fun HomeActivity.m(id: Int): View = supportFragmentManager.fragments.single { it is MineFragment }.requireView().findViewById(id)
    private fun HomeActivity.t(id: Int) = (m(id) as TextView).text.toString()
    /**
     * Robolectric queues started intents. Each call takes the next one, or returns null when none
     * is left.
     */
    private fun next(): String? = shadowOf(Host.app).nextStartedActivity?.component?.className
    /**
     * The top-up page counts as shown when the only visible fragment is the web fragment.
     */
    private fun topUpShown(h: HomeActivity) = h.supportFragmentManager.fragments.single { it.isVisible } is CommonH5Fragment

    @Test fun mineTabShowsTheUserAndOpensItsEntries() { // MineFragment + MinePresenter, logged in
        val account = user()
        val home = mine()
        assertEquals(account.email, home.t(R.id.username_txt))
        // A member's expiry line uses a full-width colon after the label, while the guest line
        // below uses ": ".
        assertEquals(str(R.string.mine_up_time) + "：" + DateUtils.timeHM("${account.expireTime}"), home.t(R.id.expiretime_txt))
        // In the default locale, a paying member sees no id line, VIP badge or bubble, only the
        // top-up button.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), listOf(R.id.userid_txt, R.id.tv_button, R.id.vip, R.id.button_bubble).map { home.m(it).visibility })
        assertEquals(str(R.string.home_tab_three), home.t(R.id.tv_button))
        val entries = listOf(R.id.contact_linear to AboutusActivity::class, R.id.set_linear to SettingActivity::class, R.id.bug_linear to BuyRecordsActivity::class,
            R.id.l_new to NewGuideActivity::class, R.id.share_linear to InviteFriendActivity::class)
        // Entries are clicked one at a time, so each click must start exactly one activity of the
        // listed class.
        for ((id, type) in entries) { home.m(id).performClick(); assertEquals(type.java.name, next()) }
        home.m(R.id.tv_button).performClick(); Host.pump(home)
        assertTrue(topUpShown(home))
    }

    @Test fun mineUserAreaForLoggedOutGuestAndPayer() { // setUserView by state, logged-out entries
        val home = mine()
        // RouteTransfer(3) makes the fragment re-read the stored user and redraw its user area.
        fun refresh() { EventBus.getDefault().post(RouteTransfer(3)) }
        assertEquals(listOf(str(R.string.mine_login_register), str(R.string.mine_huiyuan_mark)), listOf(home.t(R.id.username_txt), home.t(R.id.expiretime_txt)))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(home.m(R.id.userid_txt).visibility, home.m(R.id.tv_button).visibility))
        home.m(R.id.login_linear).performClick()
        assertEquals(GuideActivity::class.java.name, next())
        // While logged out, buy records and invite lead to registration with comefrom "home"
        // instead of their own screens.
        for (id in listOf(R.id.bug_linear, R.id.l_invite)) {
            home.m(id).performClick()
            shadowOf(Host.app).nextStartedActivity.let { assertEquals(RegisterActivity::class.java.name to "home", it.component!!.className to it.getStringExtra("comefrom")) }
        }
        // Logging in with an empty email and password returns a guest account from the server.
        val guest = BusinessService.getInstance().appLogin("", "").blockingFirst().data!!
        BaseMsg.putUserInfoDataSp(Host.app, guest); refresh()
        assertEquals(str(R.string.mine_yk_id) + ": " + guest.uuid, home.t(R.id.userid_txt))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(home.m(R.id.userid_txt).visibility, home.m(R.id.tv_button).visibility))
        assertEquals(str(R.string.mine_huiyuan_mark), home.t(R.id.expiretime_txt))
        val end = System.currentTimeMillis() / 1000 + 86400
        // A new expiry set on the server only shows after getUserInfo fetches it again, hence the
        // wait.
        store.guests[guest.uuid]!!.expireTime = end
        AppHelper.getUserInfo(home)
        waitFor(home) { home.t(R.id.expiretime_txt) == str(R.string.mine_ykup_time) + ": " + DateUtils.timeHM("$end") }
        // With zero member days and the new-payer flag cleared, the button reads renew, the VIP
        // badge shows and the bubble hides.
        user(0); BaseMsg.putInt(Host.app, "isNewPayer", 0); refresh()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(home.m(R.id.vip).visibility, home.m(R.id.button_bubble).visibility))
        assertEquals(str(R.string.Renew), home.t(R.id.tv_button))
        // Once logged in, invite opens the top-up page rather than registration.
        home.m(R.id.l_invite).performClick(); Host.pump(home)
        assertTrue(topUpShown(home))
    }

    /**
     * The bubble depends on the Chinese locale and on the stored isNewPayer flag. Clearing the
     * flag and refreshing hides it.
     */
    @Test @Config(qualifiers = "zh")
    fun mineBubbleShowsForANewPayerInChinese() { // The top-up bubble (Chinese only)
        user()
        val home = mine()
        assertEquals(View.VISIBLE, home.m(R.id.button_bubble).visibility)
        BaseMsg.putInt(Host.app, "isNewPayer", 0); EventBus.getDefault().post(RouteTransfer(3))
        assertEquals(View.GONE, home.m(R.id.button_bubble).visibility)
    }

    @Test fun aboutShowsVersionAndEmailAndOpensProtocols() { // AboutusActivity, CommonH5Activity
        val home = mine()
        home.m(R.id.contact_linear).performClick()
        val about = opened(AboutusActivity::class.java)
        // The version text is the label string followed directly by AppConfig.version, with no
        // separator.
        assertEquals(str(R.string.about_current_version) + AppConfig.version, about.findViewById<TextView>(R.id.tv_version).text)
        assertEquals("support@standin.local", about.findViewById<TextView>(R.id.tv_email).text)
        // Copy puts the shown email on the clipboard as the first clip item and shows a toast.
        about.findViewById<View>(R.id.copy).performClick()
        assertEquals("support@standin.local", (Host.app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        assertEquals(str(R.string.copy_success), toast())
        for ((id, page) in listOf(R.id.tv_user to ("terms" to R.string.ysxx), R.id.btnPrivacy to ("privacy" to R.string.ysxy))) {
            about.findViewById<View>(id).performClick()
            val h5 = opened(CommonH5Activity::class.java)
            Host.pump(h5)
            assertEquals(str(page.second), h5.findViewById<TextView>(R.id.title_txt).text)
            // Each protocol link opens a web activity. Its title is the page's string and its URL
            // is the server's h5 path for the page key.
            assertEquals(server.base + "/h5/" + page.first, shadowOf(h5.findViewById<WebView>(R.id.common_webview)).lastLoadedUrl)
        }
    }

    /**
     * Settings actions are sent over the websocket, so the screen is only used once its client is
     * open.
     */
    private fun settings() = open(SettingActivity::class.java).also { s -> waitFor(s) { Host.webSocketService.client.isOpen } }
    private fun tap(s: Activity, id: Int, action: String) {
        // Counting messages first lets the wait look only at messages sent after this click.
        val n = store.wsMessages.size
        s.findViewById<View>(id).performClick()
        waitFor(s) { store.wsMessages.drop(n).any { it.text.contains("\"action\":\"$action\"") } }
    }
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Takes the last shown ChangePwDialog, because an earlier one can still be in the shown list.
     */
    private fun changePw(a: String, b: String) = ShadowDialog.getShownDialogs().last { it is ChangePwDialog }.run {
        findViewById<EditText>(R.id.ps_edit1).setText(a); findViewById<EditText>(R.id.ps_edit2).setText(b); findViewById<View>(R.id.comform_txt).performClick()
    }

    @Test fun settingsChangePasswordDeleteAccountAndLogOut() { // SettingActivity
        var account = user()
        var s = settings()
        // The change only counts once the server holds the new password, the user is logged out
        // and the success dialog leads to login.
        tap(s, R.id.modify_pw, "action_My_modify")
        changePw("new12345", "new12345")
        waitFor(s) { dialog() is UpdatePsSuccessDialog }
        assertEquals("new12345", account.pwd)
        assertFalse(BaseMsg.isLogin())
        dialog().findViewById<View>(R.id.comform_txt).performClick()
        assertEquals(LoginActivity::class.java.name, next())

        // Each action gets a fresh user and settings screen, which keeps the three flows apart.
        account = user(); s = settings()
        tap(s, R.id.delete_user, "action_My_delete")
        // Deleting needs a confirm in the first dialog, then a second tap on the success dialog.
        dialog().findViewById<View>(R.id.sure).performClick()
        waitFor(s) { dialog() is DeleteUserSuccessDialog }
        assertFalse(store.accounts.containsKey(account.email) || BaseMsg.isLogin())
        dialog().findViewById<View>(R.id.sure).performClick()
        assertEquals(GuideActivity::class.java.name, next())

        account = user(); s = settings()
        tap(s, R.id.back_linear, "action_My_exit")
        waitFor(s) { s.isFinishing }
        assertEquals(str(R.string.toast_success_quit), toast())
        // Logging out removes the session from the server store as well as the local login.
        assertFalse(BaseMsg.isLogin() || store.sessions.containsValue(account))
        assertEquals(GuideActivity::class.java.name, next())
    }

    @Test fun changePasswordDialogChecks() { // ChangePwDialog's length, letters+digits and match checks
        val account = user()
        settings().findViewById<View>(R.id.modify_pw).performClick()
        val d = dialog() as ChangePwDialog
        changePw("ab12", "ab12")
        // Both a 4-character and a 17-character password fail the length check, while 8 characters
        // pass it.
        assertEquals(str(R.string.toast_pw_length), toast())
        changePw("abcdefghijklm1234", "abcdefghijklm1234")
        assertEquals(str(R.string.toast_pw_length), toast())
        changePw("abcdefgh", "abcdefgh")
        // Letters without digits show the inline error under the first field.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.error_pw1).visibility)
        d.findViewById<EditText>(R.id.ps_edit1).setText("abcdefg1")
        // The error clears as soon as the text changes, before any confirm tap.
        assertEquals(View.GONE, d.findViewById<View>(R.id.error_pw1).visibility)
        changePw("new12345", "new12346")
        // Mismatched fields show a toast and the second field's error, and the dialog stays open.
        assertEquals(str(R.string.toast_pw_un), toast())
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.error_pw2).visibility)
        assertTrue(d.isShowing)
        Host.pump(d.ownerActivity)
        // None of the rejected inputs reach the server: the password keeps the account's starting
        // value and the user stays logged in.
        assertEquals("abc12345", account.pwd)
        assertTrue(BaseMsg.isLogin())
    }
}
