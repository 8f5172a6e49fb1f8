/*
 * Runs the home screen of a VPN client. It reads notice and banner settings from AppConfig, picks
 * what to show based on login and payment state, and wires up the main connect button. initData is
 * the entry point: it may fetch lines through getLines, splits the notice strings, installs click
 * listeners, parses the banner JSON into four groups and then calls bannerView to pick one group.
 * The connect button's handler sends the user to a guide, a registration dialog or connectVPN,
 * depending on BaseMsg state. connectVPN and the two image methods share vpnFlag, which records
 * which connect image was last shown.
 */
package com.prinono.scan.cn.ui.presenter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.text.TextUtils
import android.view.View

import com.google.gson.reflect.TypeToken
import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.BannerInfo
import com.lc.net.model.Lines
import com.lc.net.model.RetData1
import com.lc.net.model.RouteTransfer
import com.lc.net.utils.AppConfig
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.holder.SlideImageViewHolder
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.ui.activity.CommonH5Activity
import com.prinono.scan.cn.ui.activity.GuideActivity
import com.prinono.scan.cn.ui.activity.RegisterActivity
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BaseFragment
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.IMainFrgmentView
import com.prinono.scan.cn.utils.LanguageUtils
import com.prinono.scan.cn.views.AlertView
import com.prinono.scan.cn.views.GoCzRegisterDialog
import com.prinono.scan.cn.xsocks.XSocksService
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.holder.HolderCreator
import com.zhpan.bannerview.indicator.DrawableIndicator
import com.zhpan.bannerview.utils.BannerUtils
import com.zhpan.indicator.base.IIndicator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.java_websocket.WebSocket
import org.json.JSONArray

/**
 * Holds a fragment and an activity and calls back into both. initData must run before the
 * listeners, banners and notice exist.
 */
class MainFragmentPresenter : BasePresenter<IMainFrgmentView> {


    /**
     * Reading this before getLines succeeds throws UninitializedPropertyAccessException.
     */
    lateinit var currentLine: Lines

    /**
     * The banner group on screen now. jumpPager indexes it by page position, so it must stay the
     * same list that was handed to banner_live().create.
     */
    private var bannerData = ArrayList<BannerInfo> ()

    /**
     * The parse loop in initData only appends to these four lists and nothing clears them.
     * bannerView chooses one of them at display time.
     */
    private var beforeLoginBanners = ArrayList<BannerInfo> ()
    private var afterLoginBanners = ArrayList<BannerInfo> ()
    private var beforeRechargeBanners = ArrayList<BannerInfo> ()
    private var afterRechargeBanners = ArrayList<BannerInfo> ()

    /**
     * Filled from the notice string split on "|". When that string has no "|", these stay empty
     * and setNotifyView hides the notice row.
     */
    private var beforeNotifityName = ""
    private var afterNotifityName = ""

    /**
     * Same split rule as the names: index 0 is shown before login and index 1 after login.
     */
    private var beforeNotifityUrl = ""
    private var afterNotifityUrl = ""



    /**
     * Nullable, so the listeners that reach them later go through safe calls. sendSocketMsg and
     * jumpPager force-unwrap context.
     */
    private var fragment : BaseFragment<*, *>? = null
    private var context : BaseActivity<*, *>? = null

    /**
     * Set true by onSelectImgTxt and false by onUnSelectImgTxt. The main button reads it only when
     * AppConfig does not report ONLINE.
     */
    var vpnFlag = false


    constructor(fragment: BaseFragment<*, *>, context: BaseActivity<*, *>) : super(context) {
        this.fragment = fragment
        this.context = context
    }


    fun initData() {
        val useTime = BaseMsg.userGoodsExpireTime
        if(BaseMsg.isHuiyuanFlag){
            // Lines are fetched only for users with isHuiyuanFlag. Without that call, currentLine
            // stays uninitialized.
            getLines()
        }


        // Example: "u1|u2" gives before "u1" and after "u2". "u1|u2|u3" ignores "u3". A single
        // "u1" leaves both URLs empty.
        var noticeUrl = AppConfig.getLinkCNAppInfo()?.noticeUrl?:""
        var noticeUrlList = noticeUrl.split("|")
        if(noticeUrlList.size>1){
            beforeNotifityUrl = noticeUrlList[0]
            afterNotifityUrl = noticeUrlList[1]
        }
        var notice = AppConfig.getLinkCNAppInfo()?.notice?:""
        var noticeList = notice.split("|")
        if(noticeList.size>1){
            beforeNotifityName = noticeList[0]
            afterNotifityName = noticeList[1]
        }


        // Must come after both splits, because setNotifyView reads the name and URL fields and
        // captures the URL for its click listener.
        setNotifyView()


        getView().main_gif()?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                sendSocketMsg("action_home_open")
                val useTime = BaseMsg.userGoodsExpireTime
                // A zero expiry time always goes to GuideActivity, whatever the membership or
                // login state.
                if(useTime == 0L){
                    val intent = Intent(this@MainFragmentPresenter.context , GuideActivity::class.java)
                    this@MainFragmentPresenter.context?.startActivity(intent)
                }else{
                    if(BaseMsg.isHuiyuanFlag){

                        // With no chosen node there is nothing to connect to, so the tap only
                        // shows a toast.
                        if(AppConfig.getChooseNode() == null){
                            CommonUtils.showToastSafely(this@MainFragmentPresenter.context , R.string.toast_select_line)
                            return
                        }

                        // When offline, a tap still reaches connectVPN if the connected image is
                        // showing (vpnFlag true). connectVPN then takes its disconnect branch
                        // unless the stored state reads "disconnected". Otherwise an AlertView
                        // pops up.
                        if(AppConfig.getNetConnect()==AppConfig.NetConnectState.ONLINE){
                            connectVPN()
                        }else{
                            if(vpnFlag){
                                connectVPN()
                            }else{
                                AlertView(this@MainFragmentPresenter.context).showPopupWindow()
                            }
                        }


                    }
                    else {
                        // Non-members get GoCzRegisterDialog with title "1" when logged out and
                        // "2" when logged in.
                        if(!BaseMsg.isLogin()){
                            val title = "1"
                            val dialog = GoCzRegisterDialog(this@MainFragmentPresenter.context as Activity , title)
                            dialog.show()
                            return
                        }

                        val title = "2"
                        val dialog = GoCzRegisterDialog(this@MainFragmentPresenter.context as Activity , title)
                        dialog.show()
                    }
                }
            }
        })



        // An empty banners string hides the whole banner container and skips the parse.
        var banners = AppConfig.getLinkCNAppInfo()?.banners?:""
        if(banners.length>0){
            // Each page click reports "action_home_banner2" over the socket, then hands the
            // position to jumpPager.
            getView().banner_live()?.setIndicatorSliderGap(BannerUtils.dp2px(6f))?.setRoundCorner(0)?.setOnPageClickListener(object : BannerViewPager.OnPageClickListener{
                override fun onPageClick(position: Int) {
                    sendSocketMsg("action_home_banner2")
                    jumpPager(position)
                }
            })?.setHolderCreator(object : HolderCreator<SlideImageViewHolder> {
                override fun createViewHolder(): SlideImageViewHolder {
                    return SlideImageViewHolder()
                }
            })?.setIndicatorView(getVectorDrawableIndicator())?.setIndicatorSlideMode(0)?.setIndicatorGravity(4)?.setIndicatorVisibility(View.VISIBLE)


            // Expects an array of objects, each with "code" and "banners". "banners" is itself a
            // JSON string of a BannerInfo list, for example
            // [{"code":"afterLogin","banners":"[...]"}]. Unknown codes and empty banner strings
            // add nothing. An exception stops the loop, but groups already parsed are kept and
            // bannerView still runs.
            try {
                var bannerArr = JSONArray(banners)
                for (i in 0..bannerArr.length()-1) {
                    var bannerGroup = bannerArr.getJSONObject(i)
                    var code = bannerGroup.getString("code")
                    var banner = bannerGroup.getString("banners")

                    if("beforeLogin" == code){
                        if(banner.length>0){
                            val typ = object : TypeToken<List<BannerInfo>>() {}.type
                            val data = Util.gson.fromJson<List<BannerInfo>>(banner, typ)
                            beforeLoginBanners.addAll(data)
                            continue
                        }
                    }
                    if("afterLogin" == code){
                        if(banner.length>0){
                            val typ = object : TypeToken<List<BannerInfo>>() {}.type
                            val data = Util.gson.fromJson<List<BannerInfo>>(banner, typ)
                            afterLoginBanners.addAll(data)
                            continue
                        }
                    }

                    if("beforeRecharge" == code){
                        if(banner.length>0){
                            val typ = object : TypeToken<List<BannerInfo>>() {}.type
                            val data = Util.gson.fromJson<List<BannerInfo>>(banner, typ)
                            beforeRechargeBanners.addAll(data)
                            continue
                        }
                    }
                    if("afterRecharge" == code){
                        if(banner.length>0){
                            val typ = object : TypeToken<List<BannerInfo>>() {}.type
                            val data = Util.gson.fromJson<List<BannerInfo>>(banner, typ)
                            afterRechargeBanners.addAll(data)
                            continue
                        }

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Runs even after a parse failure, so whatever groups were filled can still be shown.
            bannerView()
        }
        else {
            getView().banner_linear()?.visibility = View.GONE

        }






        val context = this.context
        // Records the first run under "user_first_register". This method does not read the flag
        // after writing it.
        if (context != null && BaseMsg.getBoolean(context, "user_first_register", false) == false) {
            //是第一次启动应用
            BaseMsg.putBoolean(context, "user_first_register", true)
        }
    }


    /**
     * Sends only when the view's client exists and reports open. The message carries page
     * "curpage_home_email", the given action and BuildConfig.channel. Send errors are swallowed.
     */
    private fun sendSocketMsg(action : String){
        if(getView().client() != null && getView().client()!!.isOpen){
            var socketMsg = CommonUtils.setSocketInfo(
                context!!,
                "curpage_home_email",
                action,
                BuildConfig.channel)
            try {
                // Sent only while the socket reports OPEN
                if (getView().client()?.readyState == WebSocket.READYSTATE.OPEN) {
                    getView().client()?.send(socketMsg)
                }
            }catch (e : Exception){
            }

        }
    }

    fun bannerView(){
        // Clearing first lets a later call (after login or recharge) replace the shown group
        // instead of adding to it.
        bannerData.clear()

        val context = AppContextUtils.getContext()

        // A missing "isNewPayer" reads as 1, which counts as not yet recharged.
        val isNewPayer = BaseMsg.getInt(context, "isNewPayer", 1)
        // Priority when logged in: afterRecharge (isNewPayer 0), then beforeRecharge (non-zero),
        // then afterLogin. Example: isNewPayer 1 with beforeRecharge empty falls through to
        // afterLogin. isNewPayer 0 with afterRecharge empty also ends at afterLogin.
        if (BaseMsg.isLogin()) {
            if (isNewPayer == 0 && afterRechargeBanners.size>0) {
                bannerData.addAll(afterRechargeBanners)
            } else if (isNewPayer != 0 && beforeRechargeBanners.size>0) {
                bannerData.addAll(beforeRechargeBanners)
            } else if (afterLoginBanners.size>0) {
                bannerData.addAll(afterLoginBanners)
            }
        }else{
            if(beforeLoginBanners.size>0)
                bannerData.addAll(beforeLoginBanners)
        }
        
        
        

        // No matching group hides the container instead of creating an empty pager.
        if(bannerData.size>0){
            getView().banner_live()?.create(bannerData)
        }else{
            getView().banner_linear()?.visibility = View.GONE
        }
    }

    private fun jumpPager(pos: Int) {
        // When logged in, both membership branches post RouteTransfer(1) on the default EventBus
        // before any detail page opens.
        if (BaseMsg.isLogin()) {
            if(BaseMsg.isHuiyuanFlag){
                EventBus.getDefault().post(
                    RouteTransfer(
                        1
                    )
                )
            }
            else{
                EventBus.getDefault().post(
                    RouteTransfer(
                        1
                    )
                )
            }


            // pos comes from the pager and indexes bannerData, which must still hold the list the
            // pager was created with.
            if (!bannerData[pos].detailUrl.isNullOrEmpty()) {
                CommonH5Activity.newInstance(this.context,bannerData[pos].detailUrl , "" , false)
            }


        } else {
            // Logged-out taps open registration with the source "home" instead of the banner
            // target.
            RegisterActivity.goIntent(context!! , "home")
        }
    }

    fun setNotifyView(){

        // The URL is picked once, here, and captured by the listener. If login state changes
        // later, the old URL stays in use until setNotifyView runs again.
        var path = if (BaseMsg.isLogin()) afterNotifityUrl else beforeNotifityUrl

        if(BaseMsg.isLogin()){
            if(afterNotifityName.length == 0){
                getView().notice_linear()?.visibility = View.GONE
            }else{
                getView().notice_linear()?.visibility = View.VISIBLE
                getView().notice_name()?.text = if(!TextUtils.isEmpty(afterNotifityName)) afterNotifityName else CommonUtils.getResourceString(context , R.string.share_time)

            }
        }else{
            if(beforeNotifityName.length == 0){
                getView().notice_linear()?.visibility = View.GONE
            }else{
                getView().notice_linear()?.visibility = View.VISIBLE
                getView().notice_name()?.text = if(!TextUtils.isEmpty(beforeNotifityName)) beforeNotifityName else CommonUtils.getResourceString(context , R.string.share_time)

            }
        }


        // An empty URL makes the tap do nothing. Otherwise the URL opens as an ACTION_VIEW intent.
        getView().notice_linear()?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if(path.length>0){
                    val uri = Uri.parse(path)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context?.startActivity(intent)
                }
            }
        })

    }


    /**
     * Loads the connected image, choosing the text variant when LanguageUtils reports "zh", and
     * marks vpnFlag for the button handler.
     */
    fun onSelectImgTxt(){
        if ("zh" == LanguageUtils.currentZhOrEn()) {
            CommonUtils.imageLoad(getView()?.main_gif() , R.drawable.connected_text)
        } else {
            CommonUtils.imageLoad(getView()?.main_gif() , R.drawable.connected)
        }
        vpnFlag = true
    }

    /**
     * The disconnected counterpart of onSelectImgTxt. It clears vpnFlag.
     */
    fun onUnSelectImgTxt(){
        if ("zh" == LanguageUtils.currentZhOrEn()) {
            CommonUtils.imageLoad(getView()?.main_gif() , R.drawable.disconnected_text)
        } else {
            CommonUtils.imageLoad(getView()?.main_gif() , R.drawable.disconnected)
        }
        vpnFlag = false
    }

    fun connectVPN() {
        val currentTime = Calendar.getInstance().time
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Only the exact state "disconnected" starts a connection. Any other value stops
        // XSocksService with the "disconnect" action.
        if (AppConfig.getVpnConnectState() == "disconnected") {
            // VpnService.prepare returns an Intent when the user has not yet granted consent. The
            // request goes out with code 0 while the disconnected image stays on screen.
            val intent = VpnService.prepare(context)
            if (intent != null) {
                fragment?.startActivityForResult(intent, 0)
                onUnSelectImgTxt()
            } else {
                onSelectImgTxt()
                // Permission is already granted, so the fragment's own result handler runs
                // directly with RESULT_OK. Both paths then converge in onActivityResult.
                fragment?.onActivityResult(0, Activity.RESULT_OK, null)
            }
        } else {


            onUnSelectImgTxt()

            val intent = Intent(context, XSocksService::class.java)
            intent.action = "disconnect"
            context?.startService(intent)
        }
    }

    fun getLines() {
        // Fetched on the IO scheduler, delivered on the main thread and bound to the activity
        // lifecycle. On success with data, and only if the user is still a member, the first line
        // becomes currentLine and is stored as nodes, chosen node and temporary node, and its name
        // is shown. Empty data or failure leaves everything unchanged.
        BusinessService.getInstance().appLines(BaseMsg.getUserToken())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(context?.bindToLifecycle())
            .subscribe(object : BaseObserver<RetData1>(context, false) {
                override fun onSuccess(retData: RetData1) {

                    val code = retData.code
                    println("appVer------>" + retData.data)
                    var data = retData.data
                    if(!data.isNullOrEmpty()&&BaseMsg.isHuiyuanFlag){
                        currentLine = data[0]
                        AppConfig.setNodes(data)
                        AppConfig.setChooseNode(currentLine)
                        AppConfig.setTempChangeNode(currentLine)
                        getView()?.line_txt()?.text = currentLine.name
                    }
                }
                override fun onFailing(retData: RetData1) {
                    super.onFailing(retData)
                }

            })
    }

    /**
     * Sizes come from dimension resources. A null context turns each one into 0 instead of
     * failing.
     */
    private fun getVectorDrawableIndicator(): IIndicator {
        val halfSpacing = context?.resources?.getDimensionPixelOffset(R.dimen.widget_item_half_spacing) ?: 0
        return DrawableIndicator(context)
            .setIndicatorGap(
                context?.resources?.getDimensionPixelOffset(R.dimen.widget_item_double_half_spacing) ?: 0
            )
            .setIndicatorSize(
                halfSpacing,
                halfSpacing, context?.resources?.getDimensionPixelOffset(R.dimen.paper_identity_sheet_close_size) ?: 0, halfSpacing
            )
            .setIndicatorDrawable(
                R.drawable.banner_indicator_nornal,
                R.drawable.banner_indicator_focus
            )
    }

}
