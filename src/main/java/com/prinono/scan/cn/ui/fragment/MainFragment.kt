/*
 * Runs the home screen of the app. It finds the views and hands them to MainFragmentPresenter
 * through the IMainFrgmentView getters. It also binds two services: XSocksService, which reports
 * the VPN status, and LcWebSocketClientService, which supplies a websocket client. Status changes
 * arrive through statusChanged and go to setState, which stores them in AppConfig.vpnConnectState
 * and drives the presenter's image and text state. On each resume refreshPage compares the chosen
 * node with AppConfig.tempChangeNode, and isReconnect carries a pending reconnect across the
 * disconnect to setState. EventBus RouteTransfer events of type 2 and 3 refresh the banner, notice
 * and expiry text, and may show recharge dialogs.
 */
package com.prinono.scan.cn.ui.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.IBinder
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lc.net.model.BannerInfo
import com.lc.net.model.RouteTransfer
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.lc.net.utils.DateUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.holder.SlideImageViewHolder
import com.prinono.scan.cn.im.LcWebSocketClient
import com.prinono.scan.cn.im.LcWebSocketClientService
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.ui.activity.LinesActivity
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BaseFragment
import com.prinono.scan.cn.ui.presenter.MainFragmentPresenter
import com.prinono.scan.cn.ui.view.IMainFrgmentView
import com.prinono.scan.cn.utils.LanguageUtils
import com.prinono.scan.cn.views.FeedbackDialog
import com.prinono.scan.cn.views.GoCzDialog
import com.prinono.scan.cn.views.GoCzRegisterDialog
import com.prinono.scan.cn.xsocks.XSocksService
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.utils.BannerUtils

import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.java_websocket.WebSocket

/**
 * Serves both as the view the presenter drives and as the XSocksService.StatusListener that is
 * registered once the service binding connects.
 */
class MainFragment : BaseFragment<IMainFrgmentView, MainFragmentPresenter>(), IMainFrgmentView,
    XSocksService.StatusListener {
    /**
     * Set only between onServiceConnected and onServiceDisconnected of mServiceConnection; while
     * it is null, setState stores "" as the state.
     */
    private var mService: XSocksService? = null

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Visibility is tracked in isUIVisible so that lazyLoad can require both a created view
        // and a visible page.
        if (isVisibleToUser) {
            //用户可见时执行的操作
            isUIVisible = true
            lazyLoad()
        } else {
            //用户不可见时执行的操作
            isUIVisible = false
        }
    }

    /**
     * 被封装成统一的加载方法，而且这个方法只会初始化一次。
     */
    private fun lazyLoad() {
        // Both flags must be true; clearing isViewCreated afterwards makes every later call return
        // here until initView sets the flag again.
        if (!isViewCreated || !isUIVisible) {
            return
        }

        isViewCreated = false
    }

    override fun initView(rootView: View?) {
        super.initView(rootView)
        EventBus.getDefault().register(this)
        isViewCreated = true
        // The !! makes a missing banner_live view throw at once, because the field is lateinit and
        // non-null, unlike the nullable views below.
        banner_live = rootView?.findViewById<BannerViewPager<BannerInfo, SlideImageViewHolder>>(R.id.banner_live)!!
        banner_linear = rootView?.findViewById(R.id.banner_linear)
        line_txt = rootView?.findViewById(R.id.line_txt)
        notice_linear = rootView?.findViewById(R.id.notice_linear)
        line_linear = rootView?.findViewById(R.id.line_linear)
        notice_name = rootView?.findViewById(R.id.notice_name)
        line_net_linear = rootView?.findViewById(R.id.line_net_linear)
        main_gif = rootView?.findViewById(R.id.main_gif)
        feedback = rootView?.findViewById(R.id.feedback)
        val feedbackSize = BannerUtils.dp2px(50f)
        val feedbackPad = BannerUtils.dp2px(6f)
        val feedbackPadPX = BannerUtils.dp2px(4f)
        // feedback must exist and sit in a RelativeLayout, or this cast throws before any of the
        // size changes run.
        var feedLayoutParams = feedback?.layoutParams as RelativeLayout.LayoutParams
        // Only the English layout is resized: the width becomes 50dp in pixels, the padding 4dp
        // horizontally and 6dp vertically, and the text size comes from font_8; COMPLEX_UNIT_PX is
        // used because getDimension already returns pixels.
        if ("en" == LanguageUtils.currentZhOrEn()) {
            feedLayoutParams.width = feedbackSize
            feedback?.layoutParams = feedLayoutParams
            feedback?.setPadding(feedbackPadPX, feedbackPad, feedbackPadPX, feedbackPad)
            feedback?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, activity!!.resources.getDimension(
                    R.dimen.font_8
                )
            )
        }
        time = rootView?.findViewById(R.id.time)
    }

    override fun initData() {
        super.initData()
        // The presenter is initialised before the bindings, whose callbacks later call into it
        // through setState.
        mPresenter.initData()
        //绑定VPN服务
        activity?.bindService(
            Intent(activity, XSocksService::class.java),
            mServiceConnection,
            Context.BIND_AUTO_CREATE
        );
        // The second binding is for the websocket service; its result is kept in isConnected so
        // that onDestroy unbinds it only when the bind was accepted.
        bindService()
        line_linear?.setOnClickListener {
            // The action is reported over the websocket before LinesActivity opens; when the
            // fragment comes back, onResume runs refreshPage.
            sendSocketMsg("action_home_lines")
            val navIntent = Intent(activity, LinesActivity::class.java)
            activity?.startActivity(navIntent)
        }
        feedback?.setOnClickListener {
            var feedbackDialog = FeedbackDialog(activity!!)
            if (!feedbackDialog.isShowing) {
                feedbackDialog.show()
            }
        }
    }

    private fun sendSocketMsg(action: String) {
        // Nothing is sent while the client is null, which is the case until serviceConnection has
        // connected, or while it is not open; any exception from send is swallowed, so failures
        // are silent.
        if (null != client && client?.isOpen()!!) {
            val socketMsg =
                CommonUtils.setSocketInfo(context!!, "curpage_home_email", action, BuildConfig.channel)
            try {
                // Sent only while the socket reports OPEN
                if (client?.readyState == WebSocket.READYSTATE.OPEN) {
                    client?.send(socketMsg)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * These three fields are filled together in serviceConnection.onServiceConnected and are never
     * cleared; client() exposes the last client to the presenter.
     */
    private var binder: LcWebSocketClientService.LcWebSocketClientBinder? = null
    private var webSClientService: LcWebSocketClientService? = null
    private var client: LcWebSocketClient? = null
    private var isConnected = false
    private fun bindService() {
        val service = Intent(activity, LcWebSocketClientService::class.java)
        // bindService returns true when the bind request is accepted, not when the connection is
        // made.
        isConnected = activity!!.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    //创建serviceConnection 匿名内部类
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            componentName: ComponentName,
            iBinder: IBinder
        ) { //服务与活动成功绑定
            Log.e("HomeActivity", "服务与活动成功绑定")
            // The cast requires the service to return its own LcWebSocketClientBinder; any other
            // binder type throws here.
            binder = iBinder as LcWebSocketClientService.LcWebSocketClientBinder
            webSClientService = binder?.getService()
            client = webSClientService?.client
        }

        override fun onServiceDisconnected(componentName: ComponentName) { //服务与活动成功断开
            // Only a log line is written here; binder, service and client keep their last
            // references.
            Log.e("HomeActivity", "服务与活动成功断开")
        }
    }

    override fun onResume() {
        super.onResume()
        //开始轮播
        banner_live.startLoop()
        refreshPage()
        // On every resume while BaseMsg.isHuiyuanFlag is false, a "disconnect" is sent to the VPN
        // service, the disconnected image for the current language is shown and vpnFlag is
        // cleared.
        if (!BaseMsg.isHuiyuanFlag) {
            var intent = Intent(context, XSocksService::class.java)
            intent.action = "disconnect"
            context?.startService(intent)
            if ("zh" == LanguageUtils.currentZhOrEn()) {
                CommonUtils.imageLoad(
                    main_gif, R.drawable.disconnected_text
                )
            } else
                CommonUtils.imageLoad(main_gif, R.drawable.disconnected)
            mPresenter.vpnFlag = false
        }
    }

    override fun onPause() {
        super.onPause()
        //停止轮播
        banner_live.stopLoop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val intent = Intent(activity, XSocksService::class.java)
            intent.action = "connect"
            intent.putExtra(
                "server",
                "" + AppConfig.chooseNode?.ip + ":" + AppConfig.chooseNode?.port
            )
            intent.putExtra("cipher", AppConfig.chooseNode?.encryptMode)
            intent.putExtra("password", AppConfig.chooseNode?.passwd)
            intent.putExtra("mode", 2)
            intent.putExtra("local", getString(R.string.local))
            intent.putExtra("target", "")
            activity?.startService(intent)
        }
    }

    /**
     * Set when the node changes while connected; setState clears it and reconnects once the status
     * reaches "disconnected".
     */
    private var isReconnect = false
    fun refreshPage() {
        // The first call after app start only clears firstOpen, so the node comparison starts from
        // the second resume.
        if (AppConfig.firstOpen) {
            AppConfig.firstOpen = false
        } else {
            if (AppConfig.tempChangeNode != null) {
                // The six fields are joined with ":" and hashed, so a difference in any of ip,
                // port, name, encryptMode, protocol or passwd counts as a change; null fields hash
                // as the text "null".
                var chosenNodeHash = Util.getMd5(
                    "" + AppConfig.chooseNode?.ip + ":" + AppConfig.chooseNode?.port + ":" + AppConfig.chooseNode?.name + ":"
                            + AppConfig.chooseNode?.encryptMode + ":" + AppConfig.chooseNode?.protocol + ":" + AppConfig.chooseNode?.passwd
                )
                if (chosenNodeHash != Util.getMd5(
                        "" + AppConfig.tempChangeNode?.ip + ":" + AppConfig.tempChangeNode?.port + ":" + AppConfig.tempChangeNode?.name + ":"
                                + AppConfig.tempChangeNode?.encryptMode + ":" + AppConfig.tempChangeNode?.protocol + ":" + AppConfig.tempChangeNode?.passwd
                    )
                ) {
                    AppConfig.chooseNode = AppConfig.tempChangeNode
                    // Only a connected VPN is restarted: connectVPN runs now, and isReconnect
                    // makes setState call it again after the "disconnected" status arrives.
                    if ("connected_text" == AppConfig.vpnConnectState) {
                        mPresenter.connectVPN()
                        isReconnect = true
                    }
                }
                // The label is refreshed whenever tempChangeNode is set, even when the node did
                // not change.
                line_txt?.setText(AppConfig.chooseNode?.name)
            }
        }
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mService = (service as XSocksService.LocalBinder).service
            // The current status is applied before the listener is registered, so the screen
            // matches the service at once, and later changes come through statusChanged.
            setState()
            mService?.registerListener(this@MainFragment)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService?.unregisterListener(this@MainFragment)
            mService = null
        }
    }

    fun setState() {
        // A missing service or a null status becomes "", and any value not listed below changes
        // nothing else.
        AppConfig.vpnConnectState = mService?.status ?: ""
        when (AppConfig.vpnConnectState) {
            "disconnected" ->
                activity?.runOnUiThread {
                    CommonUtils.imageLoad(main_gif, R.drawable.connecting)
                    mPresenter.onUnSelectImgTxt()
                    if (isReconnect) {
                        isReconnect = false
                        mPresenter.connectVPN()
                    }
                }
            "connecting" -> mPresenter.onSelectImgTxt()
            "disconnecting" -> mPresenter.onUnSelectImgTxt()
            "connected_text" -> mPresenter.onSelectImgTxt()
        }
    }

    /**
     * The status argument is ignored; setState rereads it from mService.
     */
    override fun statusChanged(status: String?) {
        setState()
    }

    /**
     * Delivered on the main thread, so the views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppTransfer(transfer: RouteTransfer) {
        when (transfer.type) {
            2 -> {
                // For type 2, the VPN is reconnected only while the presenter's vpnFlag is set,
                // and the banner is reloaded either way.
                if (mPresenter.vpnFlag) {
                    mPresenter.connectVPN()
                }
                mPresenter.bannerView()
            }
            3 -> {
                mPresenter.setNotifyView()
                mPresenter.bannerView()
                val textColorSpan = ForegroundColorSpan(Color.parseColor("#D50000"))
                val mSpan = DateUtils.timeHM(BaseMsg.userGoodsExpireTime.toString())
                val main_time = CommonUtils.getResourceString(
                    activity,
                    R.string.home_time
                ) + mSpan
                val builder = SpannableStringBuilder()
                builder.append(main_time)
                // The coloured range starts three characters after the first ':' and runs for
                // mSpan.length characters; for example, a colon at index 4 colours 7 to 7+length,
                // which matches mSpan only if the resource text has two characters after its
                // colon.
                val start = builder.indexOf(":")
                builder.setSpan(
                    textColorSpan,
                    start + 3,
                    start + 3 + mSpan.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                time?.setText(builder)
                val timestamp = System.currentTimeMillis()
                val date = DateUtils.getDateToString1(timestamp)
                val czNewDialog = BaseMsg.getString(activity!!, "czNewDialog", "")
                val expireDialog = BaseMsg.getString(activity!!, "expireDialog", "")
                // isNewPayer defaults to 1 when nothing has been stored, which selects the second
                // branch.
                val isNewPayer = BaseMsg.getInt(activity!!, "isNewPayer", 1)
                //普通充值
                if (isNewPayer == 0 && BaseMsg.timeLessThanThree() && date != expireDialog) {
                    var dialog = GoCzRegisterDialog(activity!!, "3")
                    if (!dialog.isShowing) {
                        dialog.show()
                        BaseMsg.putString(activity!!, "expireDialog", date)
                    }
                } else if (isNewPayer == 1 && BaseMsg.isLogin()) {
                    val c = Calendar.getInstance()
                    c.timeInMillis = timestamp
                    val amPm = c.get(Calendar.AM_PM)
                    // The key is the date plus "&" and Calendar.AM_PM, which is 0 or 1, so this
                    // dialog appears at most once per half day.
                    if (TextUtils.isEmpty(czNewDialog) || date + "&" + amPm != czNewDialog) {
                        var dialog = GoCzDialog(activity!!)
                        if (!dialog.isShowing) {
                            dialog.show()
                            BaseMsg.putString(activity!!, "czNewDialog", date + "&" + amPm)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener goes with the view, and the binding made in initData is released even
        // after the service has disconnected.
        mService?.unregisterListener(this)
        activity?.unbindService(mServiceConnection)
        if (isConnected) {
            activity?.unbindService(serviceConnection)
            isConnected = false
        }
        // The view is gone: connectVPN then loads no image, and still sends "disconnect".
        main_gif = null
        if (mPresenter.vpnFlag) {
            mPresenter.connectVPN()
        }
        // The check avoids unregistering a fragment that initView never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun createPresenter(): MainFragmentPresenter {
        // The host activity must be a BaseActivity, or this cast throws when the presenter is
        // created.
        return MainFragmentPresenter(this, activity as BaseActivity<*, *>)
    }

    override fun provideContentViewId(): Int = R.layout.fragment_main
    /**
     * These getters hand the views to the presenter; the nullable ones return null before initView
     * has run.
     */
    override fun line_txt(): TextView? = line_txt

    override fun banner_live(): BannerViewPager<BannerInfo, SlideImageViewHolder> = banner_live

    override fun banner_linear(): RelativeLayout? = banner_linear

    override fun notice_linear(): LinearLayout? = notice_linear

    override fun notice_name(): TextView? = notice_name
    override fun main_gif(): ImageView? = main_gif
    override fun client(): LcWebSocketClient? = client
    /**
     * Reading this before initView throws, so onResume and onPause depend on initView having run
     * first.
     */
    private lateinit var banner_live: BannerViewPager<BannerInfo, SlideImageViewHolder>
    private var banner_linear: RelativeLayout? = null
    private var notice_linear: LinearLayout? = null
    private var line_txt: TextView? = null
    private var line_linear: LinearLayout? = null
    private var notice_name: TextView? = null
    private var line_net_linear: LinearLayout? = null
    private var main_gif: ImageView? = null
    private var time: TextView? = null
    private var feedback: TextView? = null
    /**
     * isViewCreated is set in initView and isUIVisible in setUserVisibleHint; lazyLoad reads both.
     */
    private var isViewCreated = false
    private var isUIVisible = false
}
