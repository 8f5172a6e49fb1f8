/*
 * Registers a new account through RxJava network calls that run on the io scheduler, deliver
 * results on the main thread and are bound to the activity's lifecycle. The shared field captchaId
 * is set from the response of sendEmailCode or getCaptcha, and verifyCaptcha and register then
 * send it back, so one of those requests must succeed first or an empty id goes out. A successful
 * register sends a "register" socket message, shows a toast and then calls login with the same
 * email and password. Login saves the user data through BaseMsg, opens HomeActivity and closes
 * this activity.
 */
package com.prinono.scan.cn.ui.presenter

import android.content.Intent
import android.graphics.Bitmap

import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.BaseResponseEntity
import com.lc.net.model.EmailCodeBean
import com.lc.net.model.RouteTransfer
import com.lc.net.model.UserInfoBean
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.libs.AppHelper
import com.prinono.scan.cn.ui.activity.HomeActivity
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.IRegisterView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.java_websocket.WebSocket

class RegisterPresenter(context: BaseActivity<*, *>) :
    BasePresenter<IRegisterView>(context) {
    /**
     * Kept as a property because every request binds to this activity's lifecycle and every
     * observer and toast uses it as its context.
     */
    var context: BaseActivity<*, *> = context
    /**
     * Stays empty until a response supplies an id; a response with null data also resets it to
     * empty.
     */
    var captchaId = ""
    /**
     * Holds the decoded captcha image so the previous one can be recycled when a new captcha
     * arrives.
     */
    private var codeBitmap: Bitmap? = null


    fun sendEmailCode(email : String) {
        BusinessService.getInstance().mailRegisterCode(email,true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<EmailCodeBean>(context, true) {
                override fun onError(e: Throwable) {
                    super.onError(e)
                }
                override fun onSuccess(response: EmailCodeBean) {
                    println("appVer---++--->${response.data?.captchaId}   ${response.data?.captchaValue}")
                  // Overwrites any id set by getCaptcha, so register sends whichever id came back
                  // from the most recent response.
                  captchaId = response.data?.captchaId ?: ""
                 CommonUtils.showToastSafely(context,R.string.toast_sendcode_success)
                }
            })
    }

    fun getCaptcha() {
        BusinessService.getInstance().getCaptcha()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<EmailCodeBean>(context, true) {
                override fun onSuccess(response: EmailCodeBean) {
                    println("appVer---++--->${response.data?.captchaId}   ${response.data?.captchaValue}")
                    captchaId = response.data?.captchaId ?: ""
                    val captchaBase64 = response.data?.captchaData ?: ""
                    // Frees the previous image's pixel memory before a new one is decoded, so
                    // repeated refreshes do not pile up bitmaps.
                    if (codeBitmap != null) {
                        codeBitmap?.recycle()
                        codeBitmap = null
                    }
                    codeBitmap = CommonUtils.base64(captchaBase64)
                    view.code_img()?.setImageBitmap(codeBitmap)
                }

            })
    }

    /**
     * Checks the code against the stored captchaId. A success does nothing further here, while a
     * failure runs the base failure handling and then fetches a fresh captcha image.
     */
    fun verifyCaptcha(email: String, pwd: String, code: String) {
        BusinessService.getInstance().verifyCaptcha(captchaId, code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<BaseResponseEntity>(context, true) {
                override fun onSuccess(response: BaseResponseEntity) {
                }

                override fun onFailing(response: BaseResponseEntity) {
                    super.onFailing(response)
                    getCaptcha()
                }
            })
    }


    /**
     * The captchaId from the last email-code or captcha response goes with the user's code, so
     * that request must have succeeded beforehand.
     */
    fun register(email: String, pwd: String, code: String,inviteCode : String) {
        BusinessService.getInstance().register(email, pwd, captchaId, code, inviteCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<BaseResponseEntity>(context, true) {
                override fun onSuccess(response: BaseResponseEntity) {
                    // The order matters: the socket notice and toast come first, and then login
                    // replaces this screen with HomeActivity.
                    sendSocketMessage("register")
                    CommonUtils.showToastSafely(context,R.string.toast_regist_success)
                    login(email, pwd)
                }
            })
    }

    /**
     * Does nothing when the view has no client or it is not open, and any exception thrown by send
     * is discarded, so registration continues either way.
     */
    fun sendSocketMessage(type : String) {
        if (view.client2()!= null && view.client2()!!.isOpen()) {
            val content = CommonUtils.setSocketInfo(context,"",type,BuildConfig.channel)
            try {
                // sent only while the socket reports OPEN
                if(view.client2()?.getReadyState() == WebSocket.READYSTATE.OPEN)
                    view.client2()?.send(content)
            } catch ( eImp: Exception) {
            }

        }
    }

    fun login(email: String, pwd: String) {
        BusinessService.getInstance().appLogin(email, pwd)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<UserInfoBean>(context, true) {
                override fun onSuccess(response: UserInfoBean) {
                    println("appVer---++--->${response.data}")
                    context.let { activity ->
                        BaseMsg.putUserInfoDataSp(activity, response.data)
                        // The !! throws if the login response has no data.
                        BaseMsg.putInt(activity, "isNewPayer", response.data!!.isNewPayer)
                        BaseMsg.putString(activity, "user_pwd", pwd)
                        BaseMsg.putInt(activity,"uid", response.data?.uid!!)
                        EventBus.getDefault().post(RouteTransfer(3))
                        AppHelper.getUserInfo(activity)
                        // HomeActivity is started before this activity is finished, so the back
                        // button does not return to the registration screen.
                        activity.startActivity(Intent(activity, HomeActivity::class.java))
                        context.finish()
                    }
                }

                override fun onFailing(response: UserInfoBean) {
                    super.onFailing(response)

                }
            })
    }
}
