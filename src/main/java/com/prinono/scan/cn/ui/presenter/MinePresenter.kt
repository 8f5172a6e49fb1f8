/*
 * Fills the IMineFragmentView panel from values held in BaseMsg. It picks a signed-in layout when
 * an email is stored and a guest layout otherwise. initData renders the panel and wires tv_button.
 * setUserView can be called again to refresh, because every branch sets text and visibility
 * explicitly.
 */
package com.prinono.scan.cn.ui.presenter

import android.view.View
import android.view.ViewGroup
import com.lc.net.model.RouteTransfer
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.lc.net.utils.DateUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.IMineFragmentView
import com.prinono.scan.cn.utils.LanguageUtils
import com.zhpan.bannerview.utils.BannerUtils
import org.greenrobot.eventbus.EventBus

class MinePresenter(context: BaseActivity<*, *>)  : BasePresenter<IMineFragmentView>(context){
    var context: BaseActivity<*, *>
    init {
        this.context = context;
    }
    /**
     * Renders first, then attaches the listener; each tap posts a new RouteTransfer(1) and leaves
     * the reaction to whichever EventBus subscriber handles that type.
     */
    fun initData() {
        setUserView()
        view.tv_button()?.setOnClickListener(View.OnClickListener {
            val myToVMsg = RouteTransfer(1)
            EventBus.getDefault().post(myToVMsg)
        })
    }
    fun setUserView() {
        // A non-empty stored email is the only test for the signed-in layout.
        if (BaseMsg.getUserEmail().isNotEmpty()) {
            view.username_txt()?.text = BaseMsg.getUserEmail()
            // userGoodsExpireTime is concatenated into a string, so DateUtils.timeHM receives text
            // rather than the raw value.
            val s= DateUtils.timeHM("" + BaseMsg.userGoodsExpireTime)
            view.expiretime_txt()?.text = CommonUtils.getResourceString(this.context,
                R.string.mine_up_time
            ) + "："+ s
            CommonUtils.imageLoad(view.user_img(), R.mipmap.lc_touxiang_img)
            view.userid_txt()?.visibility = View.GONE
            view.tv_button()?.visibility = View.VISIBLE
            // The top margin depends on language, 26dp for "zh" and 18dp for anything else, while
            // the end margin stays 10dp.
            val dp26=  BannerUtils.dp2px(26F);
            val dp18=  BannerUtils.dp2px(18F);
            val dp10=  BannerUtils.dp2px(10F);
            val lParams = view.tv_button()?.getLayoutParams() as ViewGroup.MarginLayoutParams
            if ("zh" == LanguageUtils.currentZhOrEn()) {
                lParams.setMargins(0, dp26, dp10, 0)
            } else {
                lParams.setMargins(0, dp18, dp10, 0)
            }
            // The stored value defaults to 1, so a device with nothing saved lands in the
            // home_tab_three branch with the bubble shown and vip hidden.
            val isNewPayer = BaseMsg.getInt(AppContextUtils.getContext(),"isNewPayer",1)
            // The inner isNewPayer check below produces the same vip/Renew state, so with
            // isNewPayer 0 the result does not depend on isHuiyuanFlag.
            if (BaseMsg.isHuiyuanFlag&&isNewPayer==0) {
                view.vip()?.visibility = View.VISIBLE
                view.button_bubble()?.visibility = View.GONE
                view.tv_button()?.text = CommonUtils.getResourceString(context,R.string.Renew)
            } else {
                if(isNewPayer==0){
                    view.vip()?.visibility = View.VISIBLE
                    view.button_bubble()?.visibility = View.GONE
                    view.tv_button()?.text = CommonUtils.getResourceString(context,R.string.Renew)
                }else{
                    view.vip()?.visibility = View.GONE
                    view.button_bubble()?.visibility = View.VISIBLE
                    view.tv_button()?.text = CommonUtils.getResourceString(
                        context,
                        R.string.home_tab_three
                    )
                }
                // For "en" this hides the bubble even when the branch just above made it visible.
                if ("en" == LanguageUtils.currentZhOrEn()) {
                    view.button_bubble()?.visibility = View.GONE
                }
            }
        } else {
            view.vip()?.visibility = View.GONE
            view.button_bubble()?.visibility = View.GONE
            view.username_txt()?.text = CommonUtils.getResourceString(
                context,
                R.string.mine_login_register
            );
            // Guests see an expiry line only when isHuiyuanFlag is set; otherwise a fixed prompt
            // replaces it.
            if (BaseMsg.isHuiyuanFlag) {
                val s= DateUtils.timeHM("" + BaseMsg.userGoodsExpireTime)
                view.expiretime_txt()?.text = CommonUtils.getResourceString(context,
                    R.string.mine_ykup_time
                ) +": "+ s
            } else {
                view.expiretime_txt()?.text = CommonUtils.getResourceString(context,
                    R.string.mine_huiyuan_mark
                )
            }
            CommonUtils.imageLoad(view.user_img(), R.mipmap.lc_touxiang_youke_img)
            view.userid_txt()?.visibility = View.VISIBLE
            view.tv_button()?.visibility = View.GONE
            // The id line and tv_button are mutually exclusive: with a uuid the id shows and the
            // button hides, with an empty uuid the reverse.
            if (BaseMsg.uuid.isNotEmpty()) {
                view.userid_txt()?.text = CommonUtils.getResourceString(
                    context,
                    R.string.mine_yk_id
                ) + ": " + BaseMsg.uuid + ""
                view.userid_txt()?.visibility = View.VISIBLE
                view.tv_button()?.visibility = View.GONE
            } else {
                view.userid_txt()?.visibility = View.GONE
                view.tv_button()?.visibility = View.VISIBLE
            }
        }
    }


}
