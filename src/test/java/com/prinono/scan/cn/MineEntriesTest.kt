/*
 * Drives the buy-records, invite-friend and usage-guide screens of the mine area under
 * Robolectric. AppTestBase's store supplies the accounts and orders these screens load. Each test
 * seeds the store, opens the activity, then waits or idles the main looper so server replies and
 * refresh animations finish before it asserts. Refresh state is read from SmartRefreshLayout's
 * private flags. List rows are checked by binding a fresh view holder instead of reading laid-out
 * children, so the assertions don't depend on what the list has drawn.
 */
package com.prinono.scan.cn

import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.DateUtils
import com.prinono.scan.cn.ui.activity.BuyRecordsActivity
import com.prinono.scan.cn.ui.activity.InviteFriendActivity
import com.prinono.scan.cn.ui.activity.NewGuideActivity
import com.prinono.scan.cn.views.ShareDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Store
import java.time.Duration

class MineEntriesTest : AppTestBase() {

    /**
     * Reads a private Boolean field of the layout by reflection. The name must match the library's
     * field exactly, or getDeclaredField throws NoSuchFieldException.
     */
    private fun SmartRefreshLayout.flag(name: String) =
        SmartRefreshLayout::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(this)

    /**
     * Creates a view holder of view type 0 and binds adapter position i into it. It returns a
     * lookup from view id to TextView in that row, which also works for rows outside the visible
     * area, such as row 24 below.
     */
    private fun row(list: RecyclerView, i: Int): (Int) -> TextView {
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }
        return { id -> holder.itemView.findViewById(id) }
    }

    // Orders in pages of 20, load more up to no more data, pay type and state texts.
    @Test
    fun orderRecordsPageAndLoadMore() {
        val account = loggedIn("orders@example.com")
        val now = System.currentTimeMillis() / 1000
        // Order it gets price "it.99", pay type it % 4 + 1 and a time it hours ago, and only order
        // 1 gets state 0. So row 0 has pay type 1, row 1 has pay type 2 and state 0, and row 3 has
        // pay type 4.
        repeat(25) { account.orders.add(Store.Order("$it.99", it % 4 + 1, "USD", "VIP $it", now - it * 3600L, if (it == 1) 0 else 1)) }
        val activity = open(BuyRecordsActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.video_list)
        val refresh = activity.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        // With 25 orders and pages of 20, the first load shows exactly 20 rows and load more stays
        // enabled.
        waitFor(activity) { list.adapter?.itemCount == 20 }
        assertTrue(refresh.flag("mEnableLoadMore"))
        assertFalse(refresh.flag("mFooterNoMoreData"))
        val first = row(list, 0)
        assertEquals(listOf("0.99", "Alipay", "USD", "VIP 0", DateUtils.formatOrderTime(now), "Paid"),
            listOf(R.id.money_txt, R.id.pay_type, R.id.currency_txt, R.id.type_txt, R.id.time_txt, R.id.status_txt).map { first(it).text.toString() })
        val second = row(list, 1)
        assertEquals("WeChat Pay" to "Cancelled", second(R.id.pay_type).text.toString() to second(R.id.status_txt).text.toString())
        assertEquals("Google Pay", row(list, 3)(R.id.pay_type).text.toString())
        // autoLoadMore returns true when it starts a load. The one-second idle lets the footer
        // animation and the request run.
        assertTrue(refresh.autoLoadMore())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The second page brings the remaining 5 rows. Because it is shorter than a full page, the
        // footer switches to no more data.
        waitFor(activity) { list.adapter?.itemCount == 25 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(refresh.flag("mFooterNoMoreData"))
        // Order 24 is both the last one added and the oldest, so it is the last row whichever
        // order the list uses.
        assertEquals("24.99", row(list, 24)(R.id.money_txt).text.toString())
    }

    // An account without orders shows the no-data label and cannot load more; orders that
    // come later show on refresh and load more again, and a failed load more can be tried again.
    @Test
    fun orderRecordsNoData() {
        val account = loggedIn("noorders@example.com")
        val activity = open(BuyRecordsActivity::class.java)
        val label = activity.findViewById<TextView>(R.id.lblNodata)
        // With no orders the list is hidden, the label is shown and load more is off.
        waitFor(activity) { label.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.video_list).visibility)
        val refresh = activity.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        assertFalse(refresh.flag("mEnableLoadMore"))
        // Orders added after the first load only appear once the refresh fetches again.
        repeat(25) { account.orders.add(Store.Order("$it.99", 1, "USD", "VIP $it", 1700000000L - it, 1)) }
        refresh.autoRefresh(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = activity.findViewById<RecyclerView>(R.id.video_list)
        waitFor(activity) { list.adapter?.itemCount == 20 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, label.visibility)
        assertTrue(refresh.flag("mEnableLoadMore"))
        // Dropping every session makes the app's token invalid on the server, so the next load
        // more fails.
        store.sessions.clear()
        assertTrue(refresh.autoLoadMore()); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The failing reply clears the stored token. Waiting on that shows the failure was
        // handled, so the checks below don't race the observer.
        waitFor(activity) { BaseMsg.getUserToken().isEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a failed page, load more stays enabled and is not marked finished, so the user can
        // pull again.
        assertTrue(refresh.flag("mEnableLoadMore"))
        assertFalse(refresh.flag("mFooterNoMoreData"))
    }

    // Highlighted texts, invite code, QR code of the download link, long-press save, share dialog.
    @Test
    fun inviteFriend() {
        loggedIn("invite@example.com")
        val activity = open(InviteFriendActivity::class.java)
        for ((id, word) in listOf(R.id.tv_hour to "VIP", R.id.tv_coupon to "Discount")) {
            val text = activity.findViewById<TextView>(id).text as Spanned
            // single() requires exactly one colored span per text, and that span must cover just
            // the highlighted word.
            val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
            assertEquals(word, text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
            assertEquals(0xFFDAC08E.toInt(), span.foregroundColor)
        }
        assertEquals(store.accounts["invite@example.com"]!!.inviteCode, activity.findViewById<TextView>(R.id.tv_code).text.toString())
        val qr = activity.findViewById<ImageView>(R.id.iv_code)
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        // Copies the QR bitmap's ARGB pixels row by row so ZXing can binarize them and decode the
        // encoded link.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val decoded = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals(AppConfig.linkCNAppInfo!!.downUrl, decoded.text)
        // A long press saves the code image and reports it with a toast.
        qr.performLongClick()
        assertEquals(activity.getString(R.string.save_success), toast())
        activity.findViewById<View>(R.id.tv_share).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ShareDialog && dialog.isShowing)
        // The share dialog lists four share targets.
        assertEquals(4, dialog.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    // Three guide pages, the purple dot follows the page.
    @Test
    fun usageGuideDots() {
        val activity = open(NewGuideActivity::class.java)
        val pager: ViewPager = activity.findViewById(R.id.vp)
        val dots = activity.findViewById<LinearLayout>(R.id.l_circle)
        // Returns the indexes of dots whose drawable was inflated from the purple shape, so a
        // one-item list means exactly one highlighted dot.
        fun purple() = (0 until dots.childCount).filter {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.shape_oval_purple
        }
        assertEquals(3, pager.adapter!!.count)
        assertEquals(listOf(0), purple())
        pager.currentItem = 2
        // Pumping lets the page-change callback run before the dots are read.
        Host.pump(activity)
        assertEquals(listOf(2), purple())
        pager.currentItem = 1
        // This change is checked without a pump, so the dots must update as soon as the page
        // changes.
        assertEquals(listOf(1), purple())
    }
}
