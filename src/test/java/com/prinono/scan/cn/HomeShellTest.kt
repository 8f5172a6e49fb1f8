/*
 * Checks HomeActivity's bottom tab bar, how it reacts to RouteTransfer events posted on EventBus,
 * and how it handles a new intent and the back key, all under Robolectric. Helpers read the
 * results back from the views. selectedTab finds the one tab drawn bold in the selected colour,
 * and shownFragment finds the one fragment showing in the main container. post sends an event and
 * then runs Host.pump, so the subscriber has run before the test asserts. Each test builds the
 * activity through the base class's open, except the intent test, which needs the controller
 * itself.
 */
package com.prinono.scan.cn

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.lc.net.model.RouteTransfer
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.ui.activity.HomeActivity
import com.prinono.scan.cn.ui.fragment.CommonH5Fragment
import com.prinono.scan.cn.ui.fragment.MainFragment
import com.prinono.scan.cn.ui.fragment.MineFragment
import com.prinono.scan.cn.ui.fragment.RecommendFragment
import com.prinono.scan.cn.views.CzSuccessDialog
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class HomeShellTest : AppTestBase() {
    /**
     * The order matters: selectedTab returns an index into this list, so the tests expect 0 for
     * main, 1 for tj, 2 for cz and 3 for mine.
     */
    private val tabs = listOf(R.id.tv_tab_main, R.id.tv_tab_tj, R.id.tv_tab_cz, R.id.tv_tab_mine)

    /** Index of the tab whose text has the selected look, checking that exactly one has it. */
    private fun selectedTab(a: HomeActivity): Int = tabs.map { a.findViewById<TextView>(it) }
        .map { it.currentTextColor == a.getColor(R.color.color_8506ff) && it.typeface?.style == Typeface.BOLD }
        .let { assertEquals(1, it.count { s -> s }); it.indexOf(true) }

    /**
     * single throws unless exactly one fragment in the container is added and not hidden, so this
     * call also asserts that only one fragment is showing.
     */
    private fun shownFragment(a: HomeActivity) = a.supportFragmentManager.fragments.single { it.id == R.id.fl_mian_container && it.isAdded && !it.isHidden }.javaClass

    /**
     * Host.pump idles the main looper, so a subscriber that is delivered on the main thread has
     * already run when this returns.
     */
    private fun post(a: HomeActivity, type: Int) { EventBus.getDefault().post(RouteTransfer(type)); Host.pump(a) }

    private fun bubble(a: HomeActivity) = a.findViewById<View>(R.id.tv_bubble)

    private fun home() = open(HomeActivity::class.java, Intent(Host.app, HomeActivity::class.java))

    // The four tabs each show their fragment with the selected look.
    @Test fun tabs() {
        val a = home()
        assertEquals(MainFragment::class.java, shownFragment(a))
        // The ll_tab_live click comes last and expects MainFragment at index 0, so (i + 1) % 4
        // wraps around: clicks 0 to 3 expect tabs 1, 2, 3 and then 0.
        for ((i, pair) in listOf(R.id.ll_tab_tj to RecommendFragment::class.java, R.id.ll_tab_cz to CommonH5Fragment::class.java,
                R.id.ll_tab_mine to MineFragment::class.java, R.id.ll_tab_live to MainFragment::class.java).withIndex()) {
            a.findViewById<View>(pair.first).performClick()
            Host.pump(a)
            assertEquals((i + 1) % 4, selectedTab(a))
            assertEquals(pair.second, shownFragment(a))
        }
    }

    // RouteTransfer 1 opens the top-up tab; 3 shows the bubble only to a logged-in new payer (Chinese).
    @Config(qualifiers = "zh")
    @Test fun transfers() {
        loggedIn("home${System.nanoTime()}@example.com")
        val a = home()
        // Starting on the mine tab makes the move to index 2 a change caused by the event, not the
        // starting state.
        a.findViewById<View>(R.id.ll_tab_mine).performClick()
        post(a, 1)
        assertEquals(2, selectedTab(a))
        assertEquals(CommonH5Fragment::class.java, shownFragment(a))
        // At this point the user is logged in and the stored isNewPayer is 1. The next steps take
        // away one condition at a time, and each time event 3 hides the bubble.
        post(a, 3)
        assertEquals(View.VISIBLE, bubble(a).visibility)
        BaseMsg.putInt(a, "isNewPayer", 0)
        post(a, 3)
        assertEquals(View.GONE, bubble(a).visibility)
        BaseMsg.putInt(a, "isNewPayer", 1)
        BaseMsg.clearUserInfo(a)
        // The bubble is forced visible first, so that GONE proves event 3 hid it rather than that
        // it was never shown.
        bubble(a).visibility = View.VISIBLE
        post(a, 3)
        assertEquals(View.GONE, bubble(a).visibility)
    }

    // In English a logged-in new payer gets no bubble.
    @Test fun noBubbleInEnglish() {
        loggedIn("home${System.nanoTime()}@example.com")
        val a = home()
        // The same forcing as above, here under the default locale without the zh qualifier.
        bubble(a).visibility = View.VISIBLE
        post(a, 3)
        assertEquals(View.GONE, bubble(a).visibility)
    }

    // A from_type=czsuccess intent shows CzSuccessDialog (other intents do not); back goes to the launcher.
    @Test fun czSuccessIntentAndBack() {
        // The activity is built directly so that newIntent can reach this same controller and so
        // that the finally block can tear it down.
        val c = Robolectric.buildActivity(HomeActivity::class.java, Intent(Host.app, HomeActivity::class.java)).setup()
        try {
            c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lc://home?from_type=other")))
            // A from_type other than czsuccess must not bring up the success dialog.
            assertFalse(ShadowDialog.getLatestDialog() is CzSuccessDialog)
            c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lc://home?from_type=czsuccess")))
            assertTrue(ShadowDialog.getLatestDialog().let { it is CzSuccessDialog && it.isShowing })
            val a = c.get()
            loggedIn() // a logged-in user who allowed storage taps the picture: it is shared through the app's FileProvider
            shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.image_view).performClick()
            // waitFor keeps pumping the looper until some activity start is queued after the tap.
            waitFor(a) { shadowOf(Host.app).peekNextStartedActivity() != null }
            // The started intent carries the share intent in EXTRA_INTENT, the way a chooser does;
            // the stream Uri is read from that inner intent.
            val share = shadowOf(Host.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("content://com.prinono.scan.cn.fileprovider/cache/1234en.jpg", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
            // A return of true means the activity used the back key. It starts the launcher's home
            // screen and does not finish, as the next lines check.
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
            val intent = shadowOf(Host.app).nextStartedActivity
            assertTrue(intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_HOME))
            assertFalse(a.isFinishing)
        } finally {
            // The teardown runs even when an assertion fails, so the activity and its dialog are
            // not left behind for other tests.
            c.pause().stop().destroy()
        }
    }
}
