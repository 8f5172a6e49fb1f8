/*
 * Hosts a four-tab home screen in which each tab shows one of four fragments in a shared
 * container, and bottomImgTxt restyles the tab bar to match. initData attaches the main fragment,
 * builds the recharge page URL and registers with EventBus; onDestroy unregisters. RouteTransfer
 * events either open the recharge tab (type 1) or adjust the tab layout and the bubble (type 3).
 * currFragment is the shared state: switchFragment hides it before showing the target, so it must
 * always name the visible fragment.
 */
package com.prinono.scan.cn.ui.activity

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.lc.net.model.RouteTransfer
import com.lc.net.utils.AppConfig
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.utils.LanguageUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.fragment.CommonH5Fragment
import com.prinono.scan.cn.ui.fragment.MainFragment
import com.prinono.scan.cn.ui.fragment.MineFragment
import com.prinono.scan.cn.ui.fragment.RecommendFragment
import com.prinono.scan.cn.ui.presenter.HomePresenter
import com.prinono.scan.cn.ui.view.IHomeView
import com.prinono.scan.cn.views.CzSuccessDialog
import com.zhpan.bannerview.utils.BannerUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : BaseActivity<IHomeView, HomePresenter>() ,IHomeView,View.OnClickListener{
    /**
     * Holds only the first transaction from initData; switchFragment opens a fresh transaction for
     * every later change.
     */
    private var fragmentTransaction: FragmentTransaction? = null
    private var mainFragment = MainFragment()
    private var recommendFragment = RecommendFragment()
    /**
     * Marked lateinit because its URL needs the uid, IP and ANDROID_ID gathered in initData. Tab 2
     * and a type-1 event both need initData to have run first.
     */
    private lateinit var commonH5Fragment: CommonH5Fragment
    private var mineFragment = MineFragment()
    /**
     * Is null until initData sets it to mainFragment, and switchFragment dereferences it with !!.
     */
    private var currFragment: Fragment? = null

    /**
     * Filled by findViewById in initView and used through ?., so a missing id skips that view
     * instead of throwing.
     */
    private var iv_tab_main: ImageView? = null
    private var iv_tab_tj: ImageView? = null
    private var iv_tab_cz: ImageView? = null
    private var iv_tab_mine: ImageView? = null
    private var tv_tab_main: TextView? = null
    private var tv_tab_tj: TextView? = null
    private var tv_tab_cz: TextView? = null
    private var tv_tab_mine: TextView? = null
    private var ll_tab_live: LinearLayout? = null
    private var ll_tab_tj: LinearLayout? = null
    private var ll_tab_cz: RelativeLayout? = null
    private var ll_tab_mine: RelativeLayout? = null
    private var tv_bubble: TextView? = null

    override fun initView() {
        super.initView()
        CommonUtils.addActivity(this)
        iv_tab_main = findViewById<ImageView>(R.id.iv_tab_main)
        tv_tab_main = findViewById<TextView>(R.id.tv_tab_main)
        iv_tab_tj = findViewById<ImageView>(R.id.iv_tab_tj)
        tv_tab_tj = findViewById<TextView>(R.id.tv_tab_tj)
        iv_tab_cz = findViewById<ImageView>(R.id.iv_tab_cz)
        tv_tab_cz = findViewById<TextView>(R.id.tv_tab_cz)
        iv_tab_mine = findViewById<ImageView>(R.id.iv_tab_mine)
        tv_tab_mine = findViewById<TextView>(R.id.tv_tab_mine)
        ll_tab_live = findViewById<LinearLayout>(R.id.ll_tab_live)
        ll_tab_tj = findViewById<LinearLayout>(R.id.ll_tab_tj)
        ll_tab_cz = findViewById<RelativeLayout>(R.id.ll_tab_cz)
        ll_tab_mine = findViewById<RelativeLayout>(R.id.ll_tab_mine)
        tv_bubble = findViewById<TextView>(R.id.tv_bubble)
    }

    override fun initData() {
        super.initData()
        // Pairs with the guarded unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Runs before AppConfig.channel is read for the recharge URL below.
        AppConfig.readPropertiesFile(this,BuildConfig.channel)
        ll_tab_live?.setOnClickListener(this)
        ll_tab_tj?.setOnClickListener(this)
        ll_tab_cz?.setOnClickListener(this)
        ll_tab_mine?.setOnClickListener(this)
        fragmentTransaction = supportFragmentManager?.beginTransaction()
        currFragment = mainFragment
        // commitAllowingStateLoss lets the commit go through even after the state has been saved,
        // at the cost of losing it if the activity is later restored.
        fragmentTransaction?.add(R.id.fl_mian_container,mainFragment)?.commitAllowingStateLoss();
        var ip=CommonUtils.getCurrentIp(this)
        // A uid that was never stored becomes 0 in the URL.
        var uid=BaseMsg.getInt(this,"uid",0)
       var uuid =CommonUtils.getMd5(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));
        // Produces, for example, buy_adr?t=<current
        // millis>&lang=zh&channel=<channel>&ip=<ip>&platform=2&uid=0&uuid=<md5>, where t changes
        // on each launch.
        var path= BaseMsg.buy_adr+"?t="+System.currentTimeMillis()+"&lang="+ LanguageUtils.currentZhOrEn()+"&channel="+
                AppConfig.channel+"&ip="+ip+"&platform=2"+"&uid="+uid+"&uuid="+uuid
        // The fragment is only created here; switchFragment adds it to the container the first
        // time its tab is chosen.
        commonH5Fragment = CommonH5Fragment.newInstance(path, CommonUtils.getResourceString(this,R.string.main_cz),false)

    }
    /**
     * Runs when a new intent reaches this existing instance. If the data URI or from_type is
     * missing, fromType becomes "" and no dialog is shown.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val uri = intent?.data
        val fromType = uri?.getQueryParameter("from_type") ?: ""
        if ("czsuccess" == fromType) { //充值成功
            val czSuccessDialog = CzSuccessDialog(this)
            czSuccessDialog.show()
        }
    }
    /**
     * The index passed to bottomImgTxt must match the fragment: 0 main, 1 recommend, 2 recharge, 3
     * mine.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_tab_live //首页
            -> {
                bottomImgTxt(0)
                    switchFragment(mainFragment)
            }
            R.id.ll_tab_tj //推荐
            -> {
                bottomImgTxt(1)
                    switchFragment(recommendFragment)

            }
            R.id.ll_tab_cz //充值
            -> {
                bottomImgTxt(2)
                    switchFragment(commonH5Fragment)

            }
            R.id.ll_tab_mine //我的
            -> {
                bottomImgTxt(3)
                    switchFragment(mineFragment)

            }
        }
    }
    /**
     * Choosing the current fragment again does nothing. Otherwise the current fragment is hidden,
     * and the target is added on first use or shown later, so fragments keep their state. For
     * example, going from main to recommend the first time hides main and adds recommend; going
     * back hides recommend and shows main.
     */
    private fun switchFragment(to: Fragment) {
        if (to !== currFragment) {
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            if (!to.isAdded) {    // 先判断是否被add过
                transaction.hide(currFragment!!).add(R.id.fl_mian_container, to).commitAllowingStateLoss()
            } else {
                transaction.hide(currFragment!!).show(to).commitAllowingStateLoss()
            }
            // Updated right away even though the commit runs asynchronously, so the next switch
            // hides the correct fragment.
            currFragment = to
        }
    }

    private fun hideFragments() {
        mainFragment.let { fragmentTransaction?.hide(it) };
        recommendFragment.let { fragmentTransaction?.hide(it) };
    }




    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so the view changes below are safe to
     * make; any type other than 1 or 3 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppTransfer(transfer: RouteTransfer) {
        when (transfer.getType()) {
            1 -> {
                bottomImgTxt(2)
                switchFragment(commonH5Fragment)
            }
            // The bubble appears only when the user is logged in, the language is "zh" and
            // isNewPayer is 1. Because isNewPayer defaults to 1, a missing key also shows the
            // bubble. The casts assume the parents' layout param types and throw
            // ClassCastException otherwise. The margin and weight changes are not undone by the
            // other branches.
            3 -> {
                if (BaseMsg.isLogin()) {
                    if ("zh" == LanguageUtils.currentZhOrEn()) {
                        (ll_tab_cz?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(BannerUtils.dp2px(-9f), 0, 0, 0)
                        // A width of 0 with weight 1 lets the mine tab take an equal share of the
                        // remaining space in its LinearLayout parent.
                        val mineParams = (ll_tab_mine?.layoutParams as LinearLayout.LayoutParams).apply {
                                        width= BannerUtils.dp2px(0f)
                                        weight=1f
                        }
                        ll_tab_mine?.layoutParams = mineParams
                        if(BaseMsg.getInt(AppContextUtils.getContext(), "isNewPayer",1)==1){
                            tv_bubble?.visibility = View.VISIBLE
                        }else{
                            tv_bubble?.visibility = View.GONE
                        }
                    } else {
                        tv_bubble?.visibility = View.GONE
                    }
                } else {
                    tv_bubble?.visibility = View.GONE
                }
            }
        }
    }
    override fun onResume() {
        super.onResume()

    }

    /**
     * Resets all four tabs to unselected (4dp padding, gray circle), then styles the chosen one as
     * selected (6dp padding, purple circle). A position outside 0..3 leaves every tab unselected.
     */
    private fun bottomImgTxt(position: Int) {

        //默认没选中
        var padding = BannerUtils.dp2px(4f)
        CommonUtils.imageLoad(iv_tab_main, R.mipmap.lc_home_icon)
        iv_tab_main?.setPadding(padding, padding, padding, padding)
        iv_tab_main?.background = getResources().getDrawable(R.drawable.shape_bg_circle_gray)
        tv_tab_main?.setTextAppearance(this, R.style.font_tab_unselect)
        CommonUtils.imageLoad(iv_tab_tj, R.mipmap.lc_tuijian_icon)
        iv_tab_tj?.setPadding(padding, padding, padding, padding)
        iv_tab_tj?.background = getResources().getDrawable(R.drawable.shape_bg_circle_gray)
        tv_tab_tj?.setTextAppearance(this, R.style.font_tab_unselect)
        CommonUtils.imageLoad(iv_tab_cz, R.mipmap.lc_chongzhi_icon)
        iv_tab_cz?.setPadding(padding, padding, padding, padding)
        iv_tab_cz?.background = getResources().getDrawable(R.drawable.shape_bg_circle_gray)
        tv_tab_cz?.setTextAppearance(this, R.style.font_tab_unselect)
        CommonUtils.imageLoad(iv_tab_mine, R.mipmap.lc_wode_icon)
        iv_tab_mine?.setPadding(padding, padding, padding, padding)
        iv_tab_mine?.background = getResources().getDrawable(R.drawable.shape_bg_circle_gray)
        tv_tab_mine?.setTextAppearance(this, R.style.font_tab_unselect)
        //选中
        padding = BannerUtils.dp2px(6f)
        when (position) {
            0//首页
            -> {
                CommonUtils.imageLoad(iv_tab_main, R.mipmap.lc_shouye_s_icon)
                iv_tab_main?.setPadding(padding, padding, padding, padding)
                iv_tab_main?.background = getResources().getDrawable(R.drawable.shape_circle_purple)
                tv_tab_main?.setTextAppearance(this, R.style.font_tab_select)
            }
            1//推荐
            -> {
                CommonUtils.imageLoad(iv_tab_tj, R.mipmap.lc_tuijian_s_icon)
                iv_tab_tj?.setPadding(padding, padding, padding, padding)
                iv_tab_tj?.background = getResources().getDrawable(R.drawable.shape_circle_purple)
                tv_tab_tj?.setTextAppearance(this, R.style.font_tab_select)
            }
            2//充值
            -> {
                CommonUtils.imageLoad(iv_tab_cz, R.mipmap.lc_chongzhi_s_icon)
                iv_tab_cz?.setPadding(padding, padding, padding, padding)
                iv_tab_cz?.background = getResources().getDrawable(R.drawable.shape_circle_purple)
                tv_tab_cz?.setTextAppearance(this, R.style.font_tab_select)
            }
            3//我的
            -> {
                CommonUtils.imageLoad(iv_tab_mine, R.mipmap.lc_wode_s_icon)
                iv_tab_mine?.setPadding(padding, padding, padding, padding)
                iv_tab_mine?.background = getResources().getDrawable(R.drawable.shape_circle_purple)
                tv_tab_mine?.setTextAppearance(this, R.style.font_tab_select)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the BACK key's ACTION_DOWN is handled: it launches the home screen and returns
        // true, so this activity is not finished. Every other key falls through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_DOWN) { //按下的如果是BACK，回到桌面
            val i = Intent(Intent.ACTION_MAIN)
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.addCategory(Intent.CATEGORY_HOME)
            startActivity(i)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    override fun provideContentViewId(): Int {
        return R.layout.activity_home
    }


    /**
     * The presenter receives this activity as its IHomeView.
     */
    protected override fun createPresenter(): HomePresenter {
        return HomePresenter(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isRegistered check keeps unregister from running when registration never happened,
        // for example if the activity is destroyed before initData.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }
}
