/*
 * Builds the invite screen: it locks the activity to portrait, styles the status bar, then fills
 * every view in initData. initData highlights one keyword in each of two resource strings with a
 * gold span, picks a banner image by language and shows the user's invite code. It also turns the
 * configured download link into a QR bitmap, which a long press saves to the gallery; the share
 * button opens ShareDialog.
 */
package com.prinono.scan.cn.ui.activity

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lc.net.utils.AppConfig
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.utils.EncodingUtils
import com.prinono.scan.cn.utils.LanguageUtils
import com.prinono.scan.cn.utils.StatusBarUtil
import com.prinono.scan.cn.views.CustomTitleView
import com.prinono.scan.cn.views.ShareDialog

class InviteFriendActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friend)
        // Any exception from changing the orientation is swallowed, so the screen then keeps
        // whatever orientation it already had.
        try {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (ex: Exception) {
            // Locking the orientation is best effort only
        }
        setStatusBar(R.color.white,true)

        initData()
    }




    private fun initData() {
        findViewById<CustomTitleView>(R.id.title_view).setBackPic(R.mipmap.ic_back_black)
        findViewById<CustomTitleView>(R.id.title_view).setBackListener {
            finish()
        }

        val highlightSpan = ForegroundColorSpan(Color.parseColor("#DAC08E"))
        var text = CommonUtils.getResourceString(this, R.string.hour)

        // The hour string must contain "VIP", because indexOf returns -1 otherwise; the span from
        // index to index + 3 covers exactly those three letters.
        var index = text.indexOf("VIP")

        var spannableString = SpannableStringBuilder()
        spannableString.append(text)
        spannableString.setSpan(highlightSpan, index, index + 3, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_hour).text = spannableString


        text = CommonUtils.getResourceString(this, R.string.discount)
        spannableString = SpannableStringBuilder()
        spannableString.append(text)

        // The language picks both the banner and the highlighted word. For "zh", the two-character
        // Chinese word gets the span (index to index + 2); otherwise the eight letters of
        // "Discount" get it (index + 8).
        if ("zh" == LanguageUtils.currentZhOrEn()) {
            CommonUtils.imageLoad(findViewById<ImageView>(R.id.iv), R.mipmap.invite_text_zh)
            index = text.indexOf("优惠")
            spannableString.setSpan(highlightSpan, index, index + 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)

        } else {
            CommonUtils.imageLoad(findViewById<ImageView>(R.id.iv), R.mipmap.invite_text_en)
            index = text.indexOf("Discount")
            spannableString.setSpan(highlightSpan, index, index + 8, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        findViewById<TextView>(R.id.tv_coupon).text = spannableString
        findViewById<TextView>(R.id.tv_code).text = BaseMsg.inviteCode

        var downUrl = AppConfig.getLinkCNAppInfo()!!.downUrl
        if (!(downUrl.startsWith("http://") || downUrl.startsWith("https://"))) {
            downUrl = "http://$downUrl"
        }
        val bitmap = EncodingUtils.createQRCode(downUrl, 480, 480, null)
        findViewById<ImageView>(R.id.iv_code).setImageBitmap(bitmap)

        CommonUtils.bitmapToBase64(bitmap)
        // A long press writes the QR bitmap through MediaStore and then through
        // saveImageToGallery, with the success toast shown between the two calls.
        findViewById<ImageView>(R.id.iv_code).setOnLongClickListener {
            MediaStore.Images.Media.insertImage(contentResolver, bitmap, "", "")

            CommonUtils.showToastSafely(this@InviteFriendActivity, CommonUtils.getResourceString(this@InviteFriendActivity, R.string.save_success))
            CommonUtils.saveImageToGallery(this@InviteFriendActivity, bitmap, "inviteCode")
        }

        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            ShareDialog(this).show()
        }
    }

    /**
     * Sets the status bar colour from a resource id and passes isBlack on to choose the text and
     * icon colour.
     */
    private fun setStatusBar(color: Int, isBlack: Boolean) {
        StatusBarUtil.setColor(this, AppContextUtils.getColor(color), 0)
        StatusBarUtil.changeStatusBarTextImgColor(this, isBlack)
    }
}
