/*
 * Builds a pop-up that shows four feature items in a four-column grid, with prompt text chosen by
 * the mode string s. onCreate does all the setup in order: it sizes the window, fills
 * itemRegisterList, finds the views, sets texts for mode "1", "2" or "3", then picks the
 * background and margins by language. The action button routes by the same mode: "1" opens
 * RegisterActivity, "2" posts RouteTransfer(1) on the default EventBus, and every mode then
 * dismisses. The close icon and the action button both go through the overridden dismiss.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lc.net.model.ItemRegisterEntity
import com.lc.net.model.RouteTransfer
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.adapter.DialogRegisterAdapter
import com.prinono.scan.cn.adapter.HorizontalItemDecoration
import com.prinono.scan.cn.ui.activity.LinesActivity
import com.prinono.scan.cn.ui.activity.RegisterActivity
import com.prinono.scan.cn.utils.LanguageUtils
import com.zhpan.bannerview.utils.BannerUtils
import org.greenrobot.eventbus.EventBus

/**
 * context is kept as an Activity because dismiss reads isDestroyed and the button may finish it. s
 * selects the mode; any value other than "1", "2" or "3" leaves the layout's own texts, and the
 * button then only dismisses.
 */
class GoCzRegisterDialog(
    var context: Activity,
    var s: String
) : Dialog(context, R.style.LoadingDialogStyle) {


    /**
     * Filled only in onCreate and passed to DialogRegisterAdapter, so its order is the grid order,
     * with icon_1 first. It holds four entries after one creation.
     */
    private var itemRegisterList: MutableList<ItemRegisterEntity> = mutableListOf()
    private var recyclerView: RecyclerView? = null
    private var tv_button: TextView? = null
    private var rl: RelativeLayout? = null
    private var text: TextView? = null
    private var iv: ImageView? = null
    private var tv_title: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_register)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val window = window
        if (null != window) {
            val view = window.decorView
            // A MeasureSpec of 0 is UNSPECIFIED, so the decor view measures to its content's
            // natural width. That width becomes the window width, while the height wraps content.
            view.measure(0, 0)
            val mParams = window.attributes
            mParams.width = view.measuredWidth
            mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = mParams
        }

        itemRegisterList.add(
            ItemRegisterEntity(
                R.mipmap.icon_1,
                CommonUtils.getResourceString(context, R.string.exclusive_Line)
            )
        )
        itemRegisterList.add(
            ItemRegisterEntity(
                R.mipmap.icon_2,
                CommonUtils.getResourceString(context, R.string.hd)
            )
        )
        itemRegisterList.add(
            ItemRegisterEntity(
                R.mipmap.icon_3,
                CommonUtils.getResourceString(context, R.string.customer_service)
            )
        )
        itemRegisterList.add(
            ItemRegisterEntity(
                R.mipmap.icon_4,
                CommonUtils.getResourceString(context, R.string.multi_support)
            )
        )

        rl = findViewById(R.id.rl)
        tv_title = findViewById(R.id.tv_title)
        text = findViewById(R.id.tv_text)
        recyclerView = findViewById(R.id.recyclerView)
        val adapter = DialogRegisterAdapter(context, itemRegisterList)
        // Four columns and four items give a single row.
        recyclerView?.layoutManager = GridLayoutManager(context, 4)
        // itemSpace spaces the grid items. padding is used only in the non-Chinese branch below,
        // for the title and list margins.
        val itemSpace = BannerUtils.dp2px(4f)
        val padding = BannerUtils.dp2px(10f)
        recyclerView?.addItemDecoration(HorizontalItemDecoration(itemSpace))
        recyclerView?.adapter = adapter
        tv_button = findViewById(R.id.tv_button)

        iv = findViewById(R.id.cancel)
        iv?.setOnClickListener { dismiss() }

        // Only mode "3" also replaces the title; modes "1" and "2" keep the layout's title.
        when (s) {
            "1" -> {
                //未注册去注册
                text?.text = CommonUtils.getResourceString(context, R.string.register_to_gift)
                tv_button?.text = CommonUtils.getResourceString(context, R.string.dialog_lj_register)
            }
            "2" -> {
                //未充值 去充值
                text?.text = CommonUtils.getResourceString(context, R.string.cz_to_gift)
                tv_button?.text = CommonUtils.getResourceString(context, R.string.dialog_cz_now)
            }
            "3" -> {
                //会员过期
                tv_title?.text = CommonUtils.getResourceString(context, R.string.member_expire)
                text?.text = CommonUtils.getResourceString(context, R.string.lose_privileges)
                tv_button?.text = CommonUtils.getResourceString(context, R.string.renew_now)
            }
        }

        // Only an exact "zh" from LanguageUtils.currentZhOrEn selects the Chinese background. Any
        // other value takes the else branch, which pushes the title down 40dp and insets the title
        // and list by 10dp on each side, with the list also 10dp from above.
        if ("zh" == LanguageUtils.currentZhOrEn()) {
            rl?.setBackgroundResource(R.mipmap.dialog_register_zh)
        } else {
            val marginTop = BannerUtils.dp2px(40f)
            (tv_title?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(padding, marginTop, padding, 0)
            (recyclerView?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(padding, padding, padding, 0)
            rl?.setBackgroundResource(R.mipmap.dialog_register_en)
        }

        // Mode "3" has no branch here, so its button only dismisses.
        tv_button?.setOnClickListener {
            if (s == "1") {
                RegisterActivity.goIntent(context, "home")
            }else if (s =="2"){
                EventBus.getDefault().post(RouteTransfer(1))
                // The host is only finishing here, so the dismiss below still closes the window.
                if (context is LinesActivity) context.finish()
            }
            dismiss()

        }
    }

    /**
     * Dismissing is skipped once the activity is destroyed, and any exception from the base
     * dismiss is dropped, so this can be called late without crashing.
     */
    override fun dismiss() {
        // Only a destroyed activity skips the base dismiss; one that is finishing but not yet
        // destroyed still lets it run.
        if (!context.isDestroyed) {
            try {
                super.dismiss()
            } catch (e: java.lang.Exception) {

            }
        }
    }
}
