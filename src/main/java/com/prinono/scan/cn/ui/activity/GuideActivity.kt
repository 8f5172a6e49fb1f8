/*
 * Entry screen offering register, login and a login with empty credentials, shown under a white
 * status bar with dark icons. onCreate shows ProtocolDialog when the stored "protocol" flag is
 * false, then initData reads the comefrom extra and wires the three buttons. getLogin runs
 * appLogin on the IO scheduler and delivers the result on the main thread. On success it saves the
 * session, notifies through EventBus and opens HomeActivity.
 */
package com.prinono.scan.cn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.RouteTransfer
import com.lc.net.model.UserInfoBean
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.libs.AppHelper
import com.prinono.scan.cn.utils.StatusBarUtil
import com.prinono.scan.cn.views.ProtocolDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class GuideActivity : AppCompatActivity() {
    /**
     * Set from the intent in initData. The value "exit" makes the back button close the whole
     * login stack rather than just this screen.
     */
    private var comefrom = ""

    companion object {
        fun goIntent(context: Context, comefrom: String) {
            val intent = Intent(context, GuideActivity::class.java)
            intent.putExtra("comefrom", comefrom)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        setStatusBar(R.color.white, true)
        // Registers this screen so CommonUtils.finishLoginAll can close it together with the other
        // login screens.
        CommonUtils.addLoginActivity(this)
        val isProtocol = BaseMsg.getBoolean(this, "protocol", false)
        if (!isProtocol) {
            val protocolDialog = ProtocolDialog(this)
            protocolDialog.show()
        }

        initData()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed has already finished this activity, so the else branch repeats that,
        // and the "exit" case also closes the other registered login screens.
        if (comefrom == "exit") {
            CommonUtils.finishLoginAll()
        } else {
            finish()
        }
    }

    private fun initData() {
        // A missing extra becomes "", which falls through to a plain finish on back.
        comefrom = intent.getStringExtra("comefrom") ?: ""
        findViewById<TextView>(R.id.tv_register).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                RegisterActivity.goIntent(this@GuideActivity, "")
            }
        })

        findViewById<TextView>(R.id.tv_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                LoginActivity.goIntent(this@GuideActivity, "")
            }
        })

        findViewById<TextView>(R.id.yk_txt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Calls appLogin with an empty email and an empty password.
                getLogin("","")
            }
        })
    }

    private fun setStatusBar(color: Int, isDark: Boolean) {
        StatusBarUtil.setColor(
            this,
            AppContextUtils.getColor(color),
            0
        )
        StatusBarUtil.changeStatusBarTextImgColor(this, isDark)
    }
    private fun getLogin( email: String,  pwd: String) {
        val observable =
            BusinessService.getInstance().appLogin(email, pwd)
        observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<UserInfoBean>(this@GuideActivity, true) {
                override fun onSuccess(userInfoBean: UserInfoBean) {
                    println("appVer---++--->" + userInfoBean.data)
                    BaseMsg.putUserInfoDataSp(this@GuideActivity, userInfoBean.data)
                    // The password is stored exactly as passed in, so it is "" on the yk_txt path.
                    BaseMsg.putString(this@GuideActivity, "user_pwd", pwd)
                    // Posts RouteTransfer(3) so any EventBus subscribers learn of the login before
                    // HomeActivity opens.
                    EventBus.getDefault().post(RouteTransfer(3))
                    AppHelper.getUserInfo(this@GuideActivity)
                    startActivity(Intent(this@GuideActivity, HomeActivity::class.java))
                    finish()
                }

                // Nothing is done here on failure, so the user stays on this screen.
                override fun onFailing(userInfoBean: UserInfoBean) {
                }
            })
    }
}
