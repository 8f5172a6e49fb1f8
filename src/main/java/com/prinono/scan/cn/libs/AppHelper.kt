/*
 * Keeps process-wide user and app info in companion lateinit fields and runs account and purchase
 * requests through BusinessService. Each request subscribes on the IO scheduler and delivers its
 * result on the main thread. A successful login or user-info fetch saves the returned user data
 * through BaseMsg and posts RouteTransfer(3) on EventBus. repairGetPaybilling resends a stored
 * purchase, then calls getUserInfo and clears the stored purchase values. Reading either field
 * before it is assigned throws UninitializedPropertyAccessException.
 */
package com.prinono.scan.cn.libs

import android.content.Context
import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.AppInfo
import com.lc.net.model.BaseResponseEntity
import com.lc.net.model.RouteTransfer
import com.lc.net.model.UserInfo
import com.lc.net.model.UserInfoBean
import com.lc.net.utils.BaseMsg
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class AppHelper {


    companion object {
        /**
         * Assigned in this class only by initUserInfo.
         */
        lateinit var AppUserInfo : UserInfo
        lateinit var AppBaseInfo : AppInfo

        /**
         * When no stored user info exists, or it is empty, AppUserInfo stays unassigned.
         */
        fun initUserInfo(context: Context){
            val mUserInfoDataStr = BaseMsg.getString(context, "APP_USER_INFO", "")
            if (!mUserInfoDataStr.isNullOrEmpty()) {  //将用户信息赋给内存变量
                // Parses the JSON stored under APP_USER_INFO with the Gson instance in Util.
                AppUserInfo = Util.gson.fromJson(mUserInfoDataStr, UserInfo::class.java)
            }
        }

        fun appLogin(context: Context){
            // Logs in with the email and password held by BaseMsg. On success it also writes that
            // password back under user_pwd.
            BusinessService.getInstance().appLogin(BaseMsg.getUserEmail(),BaseMsg.getUserPwd())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object :BaseObserver<UserInfoBean>(context,false){
                        override fun onSuccess(response: UserInfoBean) {
                            println("appVer---++--->" +response.data)
                            if(context!=null){
                                BaseMsg.putUserInfoDataSp(context,response.data)
                                BaseMsg.putString(context, "user_pwd", BaseMsg.getUserPwd())
                                EventBus.getDefault().post(RouteTransfer(3));
                            }
                        }

                        // Adds nothing to BaseObserver's own failure handling.
                        override fun onFailing(response: UserInfoBean) {
                            super.onFailing(response)
                        }
                    })
        }

        fun getUserInfo(context: Context){
            // Refreshes user data with the stored token. Unlike appLogin, it leaves the stored
            // password alone.
            BusinessService.getInstance().getUserinfo(BaseMsg.getUserToken())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object :BaseObserver<UserInfoBean>(context,false){
                        override fun onSuccess(response: UserInfoBean) {
                            println("appVer---++--->" +response.data)
                            if(context!=null){
                                BaseMsg.putUserInfoDataSp(context,response.data)
                                EventBus.getDefault().post(RouteTransfer(3));
                            }
                        }

                        override fun onFailing(response: UserInfoBean) {
                            super.onFailing(response)
                        }
                    })
        }

        fun repairGetPaybilling(context: Context){
            var orderId=BaseMsg.getGoogleString("google_orderid") ?: ""

            // A missing or empty order id means no purchase is pending, so no request is sent.
            if (orderId.length > 0) {
                val purchaseId=BaseMsg.getGoogleString("google_purchaseId") ?: ""
                val purchaseToken=BaseMsg.getGoogleString("google_purchaseToken") ?: ""

                // Sends the stored order id, purchase id and purchase token, with empty strings
                // for the last two arguments.
                BusinessService.getInstance().notifyooglepPay(orderId,purchaseId,purchaseToken,"","")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object :BaseObserver<BaseResponseEntity>(context,false){
                            override fun onSuccess(response: BaseResponseEntity) {
                                // The stored purchase values are cleared only here, after the
                                // server accepts the purchase. A later call then finds an empty
                                // order id and skips the request. After a failure the values stay
                                // stored, so the next call resends them.
                                getUserInfo(context)
                                BaseMsg.clearGooglePay()
                            }
                        })
            }
        }
    }
}
