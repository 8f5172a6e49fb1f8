/*
 * Upgrade prompt showing four feature items in a single row and a button that asks the app to
 * navigate elsewhere. onCreate builds the item list from string resources and sets up the
 * RecyclerView grid. For Chinese it changes only the background. For any other language it
 * enlarges the title and text and adds margins to suit the English background image. The button
 * posts RouteTransfer(1) on the default EventBus and closes the dialog. dismiss is overridden to
 * do nothing once the owning Activity is finishing or destroyed, and that applies to both close
 * paths.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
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
import com.prinono.scan.cn.utils.LanguageUtils
import com.zhpan.bannerview.utils.BannerUtils
import org.greenrobot.eventbus.EventBus

class GoCzDialog(context: Activity) : Dialog(context, R.style.LoadingDialogStyle) {
    /**
     * Kept as an Activity so that dismiss can check isFinishing and isDestroyed.
     */
    var context: Activity = context
    private var iv: ImageView? = null
    private var tv_title: TextView? = null
    private var text: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var tv_button: TextView? = null
    private var rl: RelativeLayout? = null
    /**
     * Filled once in onCreate and handed to DialogRegisterAdapter as its data.
     */
    private val itemRegisterList: MutableList<ItemRegisterEntity> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_layout_cz)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        /**
         * 窗口宽度按内容测量，高度自适应
         */
        val dialogWindow = this.window
        if (dialogWindow != null) {
            val decorView = dialogWindow.decorView
            // Measuring with (0, 0) is unspecified, so the window width follows the content's
            // natural width.
            decorView.measure(0, 0)
            val lp = dialogWindow.attributes
            lp.width = decorView.measuredWidth

            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialogWindow.attributes = lp
        }

        // Four items are added here and the grid at 354 has 4 columns, so they sit in one row.
        itemRegisterList.add(ItemRegisterEntity(R.mipmap.icon_1,
            CommonUtils.getResourceString(context, R.string.exclusive_Line)))
        itemRegisterList.add(ItemRegisterEntity(R.mipmap.icon_2,
            CommonUtils.getResourceString(context, R.string.hd)))
        itemRegisterList.add(ItemRegisterEntity(R.mipmap.icon_3,
            CommonUtils.getResourceString(context, R.string.customer_service)))
        itemRegisterList.add(ItemRegisterEntity(R.mipmap.icon_4,
            CommonUtils.getResourceString(context, R.string.multi_support)))

        rl = findViewById(R.id.rl)
        tv_title = findViewById(R.id.tv_title)
        text = findViewById(R.id.tv_text)
        recyclerView = findViewById(R.id.recyclerView)

        val registerListAdapter: DialogRegisterAdapter = DialogRegisterAdapter(context, itemRegisterList)
        recyclerView?.layoutManager = GridLayoutManager(context, 4)
        // Converts 4dp to pixels. The value is used for item spacing and, in the non-Chinese
        // layout, as the RecyclerView's top margin.
        val itemSpace: Int = BannerUtils.dp2px(4f)
        recyclerView?.addItemDecoration(HorizontalItemDecoration(itemSpace))
        recyclerView?.adapter = registerListAdapter

        tv_button = findViewById(R.id.tv_button)
        iv = findViewById(R.id.iv)
        iv?.setOnClickListener {
            dismiss()
        }

        // Chinese keeps the layout's sizes and margins and swaps only the background image.
        if (LanguageUtils.currentZhOrEn().equals("zh")) {

            rl?.setBackgroundResource(R.mipmap.dialog_home_cz_zh)

        }else{

            // The non-Chinese title takes the font_20 size; getDimension returns pixels, hence
            // COMPLEX_UNIT_PX.
            var textSize = context.resources.getDimension(R.dimen.font_20)
            tv_title?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

            val margin50 = BannerUtils.dp2px(50f)
            val margin30 = BannerUtils.dp2px(30f)
            (tv_title?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin50, margin50, margin50, 0)

            textSize = context.resources.getDimension(R.dimen.font_title)
            text?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            (text?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin50, 0, margin50, 0)

            (recyclerView?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin30, itemSpace, margin30, 0)


            rl?.setBackgroundResource(R.mipmap.dialog_home_cz_en)

        }

        tv_button?.setOnClickListener {
            // This dialog does not handle the navigation itself; any EventBus subscriber for
            // RouteTransfer decides what 1 leads to.
            EventBus.getDefault().post(RouteTransfer(1))
            dismiss()
        }

    }

    /**
     * Both the iv click and tv_button call this override. It skips closing when the Activity is
     * finishing or destroyed, and ignores any exception from super.dismiss.
     */
    override fun dismiss() {
        if (!context.isFinishing && !context.isDestroyed) {
            try {
                super.dismiss()
            } catch (e: Exception) {

            }

        }
    }
}
