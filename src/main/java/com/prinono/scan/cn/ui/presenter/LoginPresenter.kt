/*
 * Runs the email login screen. initData wires the password-visibility toggle and the login button,
 * whose handler reports the click over the websocket, checks the input and calls getLogin.
 * getLogin sends the credentials through BusinessService on an io thread and handles the result on
 * the main thread, bound to the activity lifecycle. On success it saves the user data, posts an
 * EventBus event and moves to HomeActivity; on failure it shows an error chosen from the server's
 * message. psShow is the only state this presenter keeps.
 */
package com.prinono.scan.cn.ui.presenter

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.RouteTransfer
import com.lc.net.model.UserInfoBean
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.im.LcWebSocketClient
import com.prinono.scan.cn.libs.AppHelper
import com.prinono.scan.cn.ui.activity.HomeActivity
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.ILoginView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.java_websocket.WebSocket
import org.greenrobot.eventbus.EventBus

class LoginPresenter(context: BaseActivity<*, *>) : BasePresenter<ILoginView>(context) {

    var context: BaseActivity<*, *>
    /**
     * Starts false, matching a masked password field; each tap on the eye icon flips it along with
     * the transformation method and the icon.
     */
    private var psShow = false

    init {
        this.context = context
    }


    fun initData() {
        view.eye_img()?.setOnClickListener {
            if (!psShow) {
                view.edit_ps()?.transformationMethod =
                    HideReturnsTransformationMethod.getInstance();
                psShow = true;
                CommonUtils.imageLoad(view.eye_img(), R.mipmap.lc_xianshi_icon)
            } else {
                view.edit_ps()?.transformationMethod =
                    PasswordTransformationMethod.getInstance();
                psShow = false;
                CommonUtils.imageLoad(view.eye_img(), R.mipmap.lc_weixianshi_icon)
            }
            // Keeps the caret at the end of the text after the transformation method is swapped.
            view.edit_ps()?.setSelection(view.edit_ps().length());
        }

        view.login_txt()?.setOnClickListener {
            // The click is reported before the input is checked, so it is sent even when the input
            // is then rejected.
            sendSocketMessage("curpage_install_login", "action_clink_login", view.client());
            val email = view.edit_email()?.text.toString().trim()
            //校验邮箱
            val inputMail = CommonUtils.isMail(email)
            if (!inputMail) {
                view.error_email()?.visibility = View.VISIBLE;
                return@setOnClickListener
            } else {
                // Using INVISIBLE rather than GONE keeps the error label's space, so the layout
                // does not shift.
                view.error_email()?.visibility = View.INVISIBLE;
            }
            // 校验密码
            val pwd = view.edit_ps()?.text.toString().trim()
            if (pwd.isEmpty()) {
                CommonUtils.showToastSafely(context, R.string.toast_edit_pw)
                return@setOnClickListener
            }
            getLogin(email, pwd);
        }
    }

    /**
     * Sends nothing when the client is null or not open. Because of the readyState check and the
     * empty catch, a failed send is dropped without any error reaching the caller.
     */
    internal fun sendSocketMessage(cp: String, action: String, client: LcWebSocketClient?) {
        if (client!=null&&client.isOpen){
            val channel = BuildConfig.channel
            val socketInfo = CommonUtils.setSocketInfo(context, cp, action, channel);
            // Emitted only while the websocket is connected.
            try {
                if (client.readyState == WebSocket.READYSTATE.OPEN) {
                    client.send(socketInfo);
                }
            } catch (e: Exception) {
            }
        }
    }


    fun getLogin(email: String, pwd: String) {
        val call =
           BusinessService.getInstance().appLogin(email, pwd)
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
        call.compose(context.bindToLifecycle()).subscribe(object : BaseObserver<UserInfoBean>(context,true) {
            override fun onSuccess(response: UserInfoBean) {
                    println("appVer---++--->" + response.data)
                // Uses client2 with an empty page name, unlike the click report sent from
                // initData.
                sendSocketMessage("", "action_clink_login", view.client2());
                context.apply {
                    BaseMsg.putUserInfoDataSp(context, response.data)
                    // Requires response.data to be non-null, since !! throws on null.
                    BaseMsg.putInt(context, "isNewPayer", response.data!!.isNewPayer)
                    BaseMsg.putInt(context,"uid",response.data!!.uid)
                    BaseMsg.putString(context, "user_pwd", pwd)
                    EventBus.getDefault().post(RouteTransfer(3));
                    AppHelper.getUserInfo(context)
                    // Home is started and this activity finished only after every value is stored.
                    context.startActivity(Intent(context,HomeActivity::class.java))
                    context.finish();
                }
            }

            // Does not call super.onFailing. Any non-zero code shows the error label. Only the two
            // exact password-mistake messages, in English or Chinese, select login_error_pw; every
            // other message shows login_unregister.
            override fun onFailing(response: UserInfoBean) {
                if (response.code != 0) {
                    view.error_ps()?.visibility = View.VISIBLE
                    if (response.msg.equals("Password mistake") || response.msg.equals("密码错误")) {
                        view?.error_txt()
                            ?.setText(
                                CommonUtils.getResourceString(
                                    context,
                                    R.string.login_error_pw
                                )
                            );
                    } else {
                        view?.error_txt()
                            ?.setText(
                                CommonUtils.getResourceString(
                                    context,
                                    R.string.login_unregister
                                )
                            );
                    }
                }
            }

        })
    }


}
