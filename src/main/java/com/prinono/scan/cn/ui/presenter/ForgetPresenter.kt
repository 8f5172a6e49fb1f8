/*
 * Handles the forgotten-password flow. sendEmailCode asks BusinessService to mail a verification
 * code and keeps the captchaId it returns. pwresetRequest then submits the email, new password,
 * code and a captchaId. The captchaId field is the state that links the two calls, so it stays
 * empty until sendEmailCode succeeds. A successful reset stores the returned token and the
 * password, then opens UpdatePasswordActivity.
 */
package com.prinono.scan.cn.ui.presenter

import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.EmailCodeBean
import com.lc.net.model.UserInfoBean
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.activity.UpdatePasswordActivity
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.IForgetView
import com.prinono.scan.cn.views.UnRegisterDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ForgetPresenter(context: BaseActivity<*, *>) : BasePresenter<IForgetView>(context) {

    var context: BaseActivity<*, *>
    /**
     * This is empty until sendEmailCode succeeds, and it is set back to empty when a successful
     * response carries no captchaId.
     */
    var captchaId: String = ""

    init {
        this.context = context
    }

    fun sendEmailCode(email: String) {
        val call = BusinessService.getInstance().mailRegisterCode(email,false);
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<EmailCodeBean>(context,true) {
                override fun onSuccess(response: EmailCodeBean) {
                    println("appVer---++--->" + response.data?.captchaId)
                    captchaId = response.data?.captchaId?:""
                    CommonUtils.showToastSafely(context, R.string.toast_sendcode_success)
                }

                override fun onFailing(response: EmailCodeBean) {
                    super.onFailing(response)
                    // Only response code 1 shows UnRegisterDialog; other failures get just the
                    // base handling.
                    if (response.code==1)
                    UnRegisterDialog(context).show()
                }

            })

    }


    /**
     * The captchaId parameter shadows the field, so callers pass the stored value explicitly. The
     * service receives captchaId before code, which is the reverse of this method's parameter
     * order.
     */
    fun pwresetRequest(email: String, pwd:String,code: String,captchaId:String){
        val call = BusinessService.getInstance().pwresetRequest(email, pwd,captchaId,code);
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<UserInfoBean>(context,true) {
                override fun onSuccess(response: UserInfoBean) {
                        val data = response.data
                        // A missing token is stored and passed on as an empty string.
                        val token = data?.token?:""
                        BaseMsg.putString(context,"user_token",token);
                        BaseMsg.putString(context,"user_pwd",pwd);
                        UpdatePasswordActivity.goIntent(context, token)
                }

                override fun onFailing(response: UserInfoBean?) {
                    super.onFailing(response)
                }

            })
    }
}
