/*
 * Shows the account settings screen, which binds to LcWebSocketClientService on creation and keeps
 * the bound service's client. Each of the three rows first reports its action over that socket.
 * The rows then open the change-password dialog, open the delete-account dialog, or log out
 * through BusinessService. Socket messages are dropped until the binding callback has delivered an
 * open client. The binding is released in onDestroy only when bindService reported success.
 */
package com.prinono.scan.cn.ui.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.BaseResponseEntity
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.im.LcWebSocketClient
import com.prinono.scan.cn.im.LcWebSocketClientService
import com.prinono.scan.cn.utils.StatusBarUtil
import com.prinono.scan.cn.views.ChangePwDialog
import com.prinono.scan.cn.views.CustomTitleView
import com.prinono.scan.cn.views.DeleteUserDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.java_websocket.WebSocket

class SettingActivity : AppCompatActivity() {
    /**
     * Binder, service and client are filled in by onServiceConnected and stay null until the
     * system delivers that callback; sendSocketMsg reads only client.
     */
    private var binder: LcWebSocketClientService.LcWebSocketClientBinder? = null
    private var webSClientService:LcWebSocketClientService? = null
    private var client: LcWebSocketClient? = null
    /**
     * True only when bindService returned true, so onDestroy never calls unbindService for a
     * connection that was never bound, which Android rejects with an exception.
     */
    private var isConnected = false

    //连接服务绑定
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName?, service: IBinder) {
            Log.e("SettingActivity", "服务与活动成功绑定")
            // The cast assumes the service returns its own LcWebSocketClientBinder; any other
            // binder type throws ClassCastException here.
            binder = service as LcWebSocketClientService.LcWebSocketClientBinder
            webSClientService = binder?.service
            client = webSClientService?.client
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {

            Log.e("SettingActivity", "服务与活动成功断开")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Binding is asynchronous: the client becomes usable only after onServiceConnected runs,
        // not when this call returns.
        bindService()
        CommonUtils.addActivity(this)
        try {
            // Any exception from requesting portrait orientation is swallowed so the rest of the
            // screen still sets up.
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (e: Exception) {
        }
        setStatusBar(R.color.white, true)

        val titleView = findViewById<CustomTitleView>(R.id.title_view)
        titleView?.setBackPic(R.mipmap.ic_back_black)
        titleView?.setBackListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        val modifyPw = findViewById<RelativeLayout>(R.id.modify_pw)
        modifyPw.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendSocketMsg("action_My_modify")
                val changePwDialog = ChangePwDialog(this@SettingActivity)
                changePwDialog.show()
            }
        })


        val deleteUser = findViewById<RelativeLayout>(R.id.delete_user)
        deleteUser.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendSocketMsg("action_My_delete")
                val deleteUserDialog = DeleteUserDialog(this@SettingActivity)
                deleteUserDialog.show()
            }
        })

        val backLinear = findViewById<RelativeLayout>(R.id.back_linear)
        backLinear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendSocketMsg("action_My_exit")
                // Logout is requested only when a user email is stored; with an empty email the
                // tap just sends the socket message.
                if (BaseMsg.getUserEmail().isNotEmpty()) {
                    logout(BaseMsg.getUserToken())
                }
            }
        })

    }

    //发送socket消息
    private fun sendSocketMsg(action: String) {
        // The null and open checks must both pass before the payload is even built; otherwise the
        // action is silently not reported.
        if (client != null && client!!.isOpen) {
            val socketInfo = CommonUtils.setSocketInfo(
                this,
                "curpage_My_Visitor",
                action,
                BuildConfig.channel
            )
            // The state is checked again and send is wrapped, so a socket that closes in between
            // or fails while sending does not crash the click handler.
            try {
                if (client?.readyState == WebSocket.READYSTATE.OPEN) {
                    client?.send(socketInfo)
                }
            } catch (e: Exception) {

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isConnected) {
            unbindService(serviceConnection)
            isConnected = false
        }
    }

    /**
     * 绑定服务
     */
    private fun bindService() {
        val bindIntent = Intent(this, LcWebSocketClientService::class.java)
        isConnected = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * 退出账号
     */
    private fun logout(token: String) {
        // The request runs on the IO scheduler and its result arrives on the main thread, which
        // the success handler needs because it shows a toast and starts an activity.
        BusinessService.getInstance().logout(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BaseResponseEntity>(this@SettingActivity, true) {
                override fun onSuccess(t: BaseResponseEntity) {
                    CommonUtils.showToastSafely(
                        this@SettingActivity,
                        R.string.toast_success_quit
                    );
                    // User info is cleared before GuideActivity is opened with comefrom exit, and
                    // this screen then finishes.
                    BaseMsg.clearUserInfo(this@SettingActivity)
                    GuideActivity.goIntent(this@SettingActivity, "exit")
                    finish()
                }

                // On failure only the base observer's handling runs; the user stays logged in and
                // this screen stays open.
                override fun onFailing(t: BaseResponseEntity?) {
                    super.onFailing(t)

                }
            });
    }

    /**
     * Resolves the color resource to a color value for the status bar and passes isLight on to
     * switch the bar's text and icon color.
     */
    private fun setStatusBar(color: Int, isLight: Boolean) {
        StatusBarUtil.setColor(this, AppContextUtils.getColor(color), 0)
        StatusBarUtil.changeStatusBarTextImgColor(this, isLight)
    }

}
