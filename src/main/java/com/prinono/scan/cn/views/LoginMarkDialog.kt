/*
 * Shows a pop-up whose image and button text depend on the mode string s, then routes on a tap of
 * the button text. Mode "1" loads a language-specific image and opens RegisterActivity. Mode "2"
 * enlarges the image to 320 by 290 dp, loads dialog_home_cz_zh and posts RouteTransfer(1) on the
 * default EventBus. The window is sized as in the other dialogs: natural content width and wrapped
 * height.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lc.net.model.RouteTransfer
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.activity.RegisterActivity
import com.prinono.scan.cn.utils.LanguageUtils
import com.zhpan.bannerview.utils.BannerUtils
import org.greenrobot.eventbus.EventBus

class LoginMarkDialog(
    var context: Activity,
    var s: String
) : Dialog(context, R.style.LoadingDialogStyle) {
    private var iv: ImageView? = null
    private var register_txt: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_login_mark)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val window = window
        if (null != window) {
            val view = window.decorView
            view.measure(0, 0)
            val mParams = window.attributes
            mParams.width = view.measuredWidth
            mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = mParams
        }

        iv = findViewById(R.id.cancel)
        register_txt = findViewById(R.id.register_txt)
        // Any other s leaves the image and text from the layout, and a tap then only dismisses.
        if (s == "1") {
            if ("zh" == LanguageUtils.currentZhOrEn()) {
                CommonUtils.imageLoad(iv, R.mipmap.new_register_zh)
            } else {
                CommonUtils.imageLoad(iv, R.mipmap.new_register_en)
            }
            register_txt?.text = CommonUtils.getResourceString(context, R.string.dialog_lj_register)
        } else if (s == "2") {
            val w = BannerUtils.dp2px(320f)
            val h = BannerUtils.dp2px(290f)
            // Casting to LinearLayout.LayoutParams requires the cancel image's parent in
            // dialog_login_mark to be a LinearLayout.
            val params = iv?.layoutParams as LinearLayout.LayoutParams
            params.width = w
            params.height = h
            iv?.layoutParams = params
            CommonUtils.imageLoad(iv, R.mipmap.dialog_home_cz_zh)
            register_txt?.text = CommonUtils.getResourceString(context, R.string.dialog_cz_now)
        }

        register_txt?.setOnClickListener {
            // Dismissing comes before routing, but routing uses the stored activity, so it still
            // runs when dismiss skips the base call.
            dismiss()
            if (s == "1") {
                RegisterActivity.goIntent(context, "home")
            } else if (s == "2") {
                EventBus.getDefault().post(RouteTransfer(1))
            }
        }
    }

    override fun dismiss() {
        // Besides a destroyed activity, this also skips the base dismiss while the activity is
        // finishing; any exception from the base dismiss is dropped.
        if (!context.isFinishing && !context.isDestroyed) {
            try {
                super.dismiss()
            } catch (e: java.lang.Exception) {

            }
        }
    }
}
