/*
 * Sends the reset token and new password on the io scheduler, binds the call to the activity's
 * lifecycle and handles the result on the main thread. Only a successful response has its own
 * handling here.
 */
package com.prinono.scan.cn.ui.presenter

import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.BaseResponseEntity
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.IUpdatePasswordView
import com.prinono.scan.cn.views.UpdatePsSuccessDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UpdatePasswordPresenter(context: BaseActivity<*, *>) :
    BasePresenter<IUpdatePasswordView>(context) {
    var context: BaseActivity<*, *> = context
    fun pwresetRequest(token: String, newPwd: String) {
        BusinessService.getInstance().pwreset(token, newPwd)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<BaseResponseEntity>(context, true) {
                override fun onSuccess(response: BaseResponseEntity) {
                    // On success a dialog built with "0" tells the user the password was updated;
                    // failures go to BaseObserver's default handling.
                    UpdatePsSuccessDialog(context,"0").show();
                }
            })
    }
}
