/*
 * Shows the user's profile screen and turns taps on its rows into screen launches, login prompts
 * and action messages sent over a WebSocket. When the view is created, the fragment binds to
 * LcWebSocketClientService, registers with EventBus and looks up its views. The service connection
 * later supplies the shared client. Click listeners and the presenter's first data load are
 * installed only on the first onResume. The presenter reaches the views through the
 * IMineFragmentView getters, and RouteTransfer events of type 2 or 3 make it refresh the user
 * view. onDestroy undoes the EventBus registration and the service binding.
 */
package com.prinono.scan.cn.ui.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lc.net.model.RouteTransfer
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.im.LcWebSocketClient
import com.prinono.scan.cn.im.LcWebSocketClientService
import com.prinono.scan.cn.ui.activity.AboutusActivity
import com.prinono.scan.cn.ui.activity.BuyRecordsActivity
import com.prinono.scan.cn.ui.activity.GuideActivity
import com.prinono.scan.cn.ui.activity.InviteFriendActivity
import com.prinono.scan.cn.ui.activity.NewGuideActivity
import com.prinono.scan.cn.ui.activity.RegisterActivity
import com.prinono.scan.cn.ui.activity.SettingActivity
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BaseFragment
import com.prinono.scan.cn.ui.presenter.MinePresenter
import com.prinono.scan.cn.ui.view.IMineFragmentView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.java_websocket.WebSocket

class MineFragment : BaseFragment<IMineFragmentView, MinePresenter>(), IMineFragmentView {

    override fun createPresenter(): MinePresenter {
        // The cast throws if the host activity is not a BaseActivity, or if there is no activity
        // when the presenter is created.
        return MinePresenter(activity as BaseActivity<*, *>)
    }

    private var user_img: ImageView? = null
    private var userid_txt: TextView? = null
    private var username_txt: TextView? = null
    private var expiretime_txt: TextView? = null
    private var login_linear: RelativeLayout? = null
    private var l_invite: LinearLayout? = null
    private var contact_linear: RelativeLayout? = null
    private var coupon_linear: RelativeLayout? = null
    private var set_linear: RelativeLayout? = null
    private var bug_linear: RelativeLayout? = null
    private var activity_img: ImageView? = null
    private var l_new: LinearLayout? = null
    private var vip: ImageView? = null
    private var tv_button: TextView? = null
    private var button_bubble: TextView? = null
    private var share_linear: RelativeLayout? = null
    private var binder: LcWebSocketClientService.LcWebSocketClientBinder? = null
    private var webSClientService: LcWebSocketClientService? = null
    /**
     * Set only in onServiceConnected, so it stays null until the binding completes, and until then
     * sendSocketMsg silently does nothing.
     */
    private var client: LcWebSocketClient? = null
    /**
     * Holds the result of bindService, so onDestroy only attempts unbindService after a bind that
     * reported success.
     */
    private var isConnected: Boolean = false
    override fun provideContentViewId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * True until the first onResume, so listeners and the initial presenter load run once per
     * fragment instance, not on every resume.
     */
    private var firstResume = true
    override fun initView(rootView: View?) {
        super.initView(rootView)
        // Binding only starts here; the client arrives later and asynchronously through
        // serviceConnection.
        bindService()
        // Registration lets onAppTransfer receive RouteTransfer events; it is paired with the
        // unregister call in onDestroy.
        EventBus.getDefault().register(this)
        rootView?.let {
            activity_img = it.findViewById<ImageView>(R.id.activity_img)
            username_txt = it.findViewById<TextView>(R.id.username_txt)
            expiretime_txt = it.findViewById<TextView>(R.id.expiretime_txt)
            login_linear = it.findViewById<RelativeLayout>(R.id.login_linear)
            l_invite = it.findViewById<LinearLayout>(R.id.l_invite)
            contact_linear = it.findViewById<RelativeLayout>(R.id.contact_linear)
            coupon_linear = it.findViewById<RelativeLayout>(R.id.coupon_linear)
            set_linear = it.findViewById<RelativeLayout>(R.id.set_linear)
            bug_linear = it.findViewById<RelativeLayout>(R.id.bug_linear)
            l_new = it.findViewById<LinearLayout>(R.id.l_new)
            vip = it.findViewById<ImageView>(R.id.vip)
            user_img = it.findViewById<ImageView>(R.id.user_img)
            userid_txt = it.findViewById<TextView>(R.id.userid_txt)
            tv_button = it.findViewById<TextView>(R.id.tv_button)
            button_bubble = it.findViewById<TextView>(R.id.button_bubble)
            share_linear = it.findViewById<RelativeLayout>(R.id.share_linear)
        }

    }

    private fun bindService() {
        var bindIntent = Intent(activity, LcWebSocketClientService::class.java)
        // The !! throws NullPointerException if the fragment has no activity at this point.
        isConnected = activity?.bindService(
            bindIntent,
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )!!
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder) {
            Log.e("MineFragment", "服务与活动成功绑定")
            // The cast assumes the service's onBind returns its LcWebSocketClientBinder; the
            // client reference is captured once here.
            binder = iBinder as LcWebSocketClientService.LcWebSocketClientBinder
            webSClientService = binder?.getService()
            client = webSClientService?.client
        }

        // binder, webSClientService and client keep their old values, so sendSocketMsg keeps using
        // the old client and depends on its isOpen check.
        override fun onServiceDisconnected(componentName: ComponentName?) {
            Log.e("MineFragment", "服务与活动成功断开")
        }
    }

    override fun initData() {
        super.initData()
    }

    private fun initWidgetData() {

        mPresenter.initData()

        login_linear?.setOnClickListener {
            // For a user who is already logged in, tapping this row does nothing.
            if (!BaseMsg.isLogin()) {
                activity?.startActivity(Intent(activity, GuideActivity::class.java))
            }
        }

        contact_linear?.setOnClickListener {
            sendSocketMsg("action_My_us")
            val intent = Intent(activity, AboutusActivity::class.java)
            startActivity(intent)
        }

        coupon_linear?.setOnClickListener {

        }

        set_linear?.setOnClickListener {
            sendSocketMsg("action_My_Sup")
            val intent = Intent(activity, SettingActivity::class.java)
            startActivity(intent)
        }

        l_invite?.setOnClickListener {
            sendSocketMsg("action_My_banner2")
            if (!BaseMsg.isLogin()) {
                // context!! throws if the fragment is detached when the click arrives.
                RegisterActivity.goIntent(context!!, "home")
            } else {
                // Type 1 is meant for other subscribers; onAppTransfer in this fragment ignores
                // it.
                EventBus.getDefault().post(RouteTransfer(1))
            }
        }

        bug_linear?.setOnClickListener {
            sendSocketMsg("action_My_note")
            if (!BaseMsg.isLogin()) {
                RegisterActivity.goIntent(context!!, "home")
            } else {
               activity?.startActivity(Intent(activity, BuyRecordsActivity::class.java))
            }
        }

        l_new?.setOnClickListener {
            sendSocketMsg("action_iMy_banner1")

            val intent = Intent(context, NewGuideActivity::class.java)
            startActivity(intent)
        }
        share_linear?.setOnClickListener {
           activity?.startActivity(Intent(activity, InviteFriendActivity::class.java))
        }
    }

    /**
     * 发送websocket
     */
    private fun sendSocketMsg(action: String) {
        // Returns without sending when no client has been bound yet or when the socket is not
        // open.
        client?.let {

            if (!it.isOpen) {
                return
            }
            // Every message uses the fixed page name curpage_My_Visitor together with the given
            // action and the build's channel.
            val msg = CommonUtils.setSocketInfo(
                activity!!,
                "curpage_My_Visitor",
                action,
                BuildConfig.channel
            )
            // Readiness is checked a second time just before sending, and any exception from send
            // is swallowed, so a click never fails because of the socket.
            try {
                // 连接打开时才发送
                if (client?.readyState == WebSocket.READYSTATE.OPEN) {
                    client?.send(msg)
                }
            } catch (e: Exception) {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppTransfer(transfer: RouteTransfer) {
        // Types 2 and 3 both refresh the user view; every other type, including the 1 posted by
        // the invite row, is ignored.
        when (transfer.type) {
            2 -> {
                mPresenter.setUserView()
            }
            3 -> {
                mPresenter.setUserView()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (firstResume) {
            initWidgetData()
            firstResume = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 解绑eventbus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // 解绑服务
        if (isConnected == true) {
            // Unbinding does not trigger onServiceDisconnected, so client still holds its last
            // reference after this.
            activity?.unbindService(serviceConnection)
            isConnected = false
        }
    }

    /**
     * These getters hand the views found in initView to the presenter; each one returns null
     * before initView runs or if the id is missing from the layout.
     */
    override fun username_txt(): TextView? {
        return username_txt
    }

    override fun expiretime_txt(): TextView? {
        return expiretime_txt
    }

    override fun activity_img(): ImageView? {
        return activity_img
    }

    override fun user_img(): ImageView? {
        return user_img
    }

    override fun userid_txt(): TextView? {
        return userid_txt
    }

    override fun vip(): ImageView? {
        return vip
    }

    override fun tv_button(): TextView? {
        return tv_button
    }

    override fun button_bubble(): TextView? {
        return button_bubble
    }
}
