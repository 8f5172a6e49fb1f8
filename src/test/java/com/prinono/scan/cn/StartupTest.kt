/*
 * Follows app start from the launcher's Splash screen to the intro pages, the guide with its
 * consent dialog, or the home shell. Which one opens depends on the stored login, first-start
 * state and the server version. splash() launches the screen, signals a connectivity change and
 * waits until an activity start is queued, so each test then checks which screen came next. exit()
 * opens a screen with comefrom "exit", the mode in which back or disagree closes the whole login
 * stack. Dots are checked by the drawable resource each one was created from.
 */
package com.prinono.scan.cn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.ui.activity.*
import com.prinono.scan.cn.views.ProtocolDialog
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartupTest : AppTestBase() {
    private fun splash(): Splash {
        val s = open(Splash::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app, Splash::class.java))
        Host.connectivityChanged()
        // Returns only once Splash has queued its next activity, so callers can pick it up with
        // opened().
        waitFor(s) { Host.hasNext() }
        return s
    }

    private fun mail() = "u${System.nanoTime()}@example.com"

    private fun <T : Activity> exit(type: Class<T>) = open(type, Intent(Host.app, type).putExtra("comefrom", "exit"))

    private fun dot(a: Activity, i: Int) = shadowOf((a.findViewById<LinearLayout>(R.id.l_circle).getChildAt(i) as ImageView).drawable).createdFromResId

    // No token, first start -> intro pages and "active" on the websocket; second start -> guide.
    @Test fun firstAndSecondStart() {
        // Waiting for the second websocket client first lets the check below find the "active"
        // message sent on first start.
        waitFor(null) { Host.webSocketService.client2.isOpen }
        splash()
        opened(Splash2Activity::class.java)
        waitFor(null) { store.wsMessages.any { it.path.endsWith("client2") && it.text.contains("\"action\":\"active\"") } }
        // The second start goes to the guide, so the first start must have stored that the intro
        // was seen.
        splash()
        opened(GuideActivity::class.java)
    }

    // A stored login logs in again (a new session) and opens the home shell.
    @Test fun storedLoginStart() {
        loggedIn(mail())
        val oldToken = BaseMsg.getUserToken()
        splash()
        opened(HomeActivity::class.java)
        // Start logs in again with the stored credentials, so the token changes and the new one is
        // a live server session.
        assertNotEquals(oldToken, BaseMsg.getUserToken())
        assertTrue(store.sessions.containsKey(BaseMsg.getUserToken()))
    }

    // A stored login the server refuses still opens the home shell.
    @Test fun storedLoginRefusedStart() {
        // Changing the password on the server makes the stored login fail, yet start still goes
        // home.
        loggedIn(mail()).pwd = "changed123"
        splash()
        opened(HomeActivity::class.java)
    }

    // A newer server version opens its download link.
    @Test fun newerVersionOpensDownload() {
        // A server version above the app's makes start open the download page outside the app.
        server.app.addProperty("ver", "9.0.0")
        try {
            splash()
            val intent = shadowOf(Host.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse("${server.base}/h5/download"), intent.data)
        } finally {
            // Puts the version back even when an assertion fails, so later starts don't see an
            // update.
            server.app.addProperty("ver", "1.0.0")
        }
    }

    // Three pages with dots; the last page's text opens the guide; back with "exit" closes the login stack.
    @Test fun introPages() {
        val a = exit(Splash2Activity::class.java)
        val vp = a.findViewById<ViewPager>(R.id.vp)
        assertEquals(3, vp.adapter!!.count)
        assertEquals(3, a.findViewById<LinearLayout>(R.id.l_circle).childCount)
        assertEquals(R.drawable.shape_oval_purple, dot(a, 0))
        vp.setCurrentItem(2, false)
        Host.pump(a)
        // Only the current page's dot is purple; the others use the black outline.
        assertEquals(listOf(R.drawable.shape_circle_stroke_black, R.drawable.shape_circle_stroke_black, R.drawable.shape_oval_purple), (0..2).map { dot(a, it) })
        // Dragging left past the last page starts the guide. Draining the whole intent queue shows
        // it starts only once.
        vp.beginFakeDrag() // dragging on past the last page opens the guide once
        repeat(3) { vp.fakeDragBy(-40f) }
        vp.endFakeDrag()
        assertEquals(listOf(GuideActivity::class.java.name), generateSequence { shadowOf(Host.app).nextStartedActivity }.map { it.component!!.className }.toList())
        // Among the pager's children, only the last page's start text is visible.
        val start = (0 until vp.childCount).map { vp.getChildAt(it).findViewById<TextView>(R.id.text) }.single { it.visibility == View.VISIBLE }
        start.performClick()
        val guide = opened(GuideActivity::class.java)
        // With comefrom "exit", back finishes both the intro and the guide it opened.
        a.onBackPressed()
        assertTrue(a.isFinishing && guide.isFinishing)
    }

    // Consent on first open, agree stores it; guest login opens the home shell with a guest stored.
    @Test fun guideAgreeAndGuestLogin() {
        val g = exit(GuideActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        // On first open the guide shows the consent dialog. Agreeing closes it and stores the
        // "protocol" flag.
        assertTrue(dialog is ProtocolDialog && dialog.isShowing)
        dialog.findViewById<View>(R.id.agree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(BaseMsg.getBoolean(g, "protocol", false))
        // Guest login stores no email, but it does store a guest keyed by the saved uuid and a
        // live session.
        g.findViewById<View>(R.id.yk_txt).performClick()
        waitFor(g) { Host.hasNext() }
        opened(HomeActivity::class.java)
        assertEquals("", BaseMsg.getUserEmail())
        assertTrue(store.guests.containsKey(BaseMsg.uuid) && store.sessions.containsKey(BaseMsg.getUserToken()))
        exit(GuideActivity::class.java)
        // With consent stored, the dialog does not show again.
        assertFalse(ShadowDialog.getLatestDialog().let { it is ProtocolDialog && it.isShowing })
    }

    // Disagree closes the login stack; the two links open their pages; register and login buttons.
    @Test fun guideDisagreeLinksAndButtons() {
        val intro = exit(Splash2Activity::class.java)
        val g = exit(GuideActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.text)
        // Sorted by position, the first clickable span is the user agreement and the second the
        // privacy policy.
        val links = (text.text as Spanned).let { s -> s.getSpans(0, s.length, ClickableSpan::class.java).sortedBy { s.getSpanStart(it) } }
        for ((span, url) in links.zip(listOf(BaseMsg.userProtocol, BaseMsg.privacyProtocol))) {
            span.onClick(text)
            assertEquals(url, opened(CommonH5Activity::class.java).intent.getStringExtra("url"))
        }
        g.findViewById<View>(R.id.tv_register).performClick()
        opened(RegisterActivity::class.java)
        g.findViewById<View>(R.id.tv_login).performClick()
        opened(LoginActivity::class.java)
        // Disagree finishes the guide and the intro below it, and consent stays unstored.
        dialog.findViewById<View>(R.id.disagree).performClick()
        assertTrue(g.isFinishing && intro.isFinishing)
        assertFalse(BaseMsg.getBoolean(g, "protocol", false))
    }
}
