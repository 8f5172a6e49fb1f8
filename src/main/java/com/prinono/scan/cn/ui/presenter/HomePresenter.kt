/*
 * Shows the login prompt dialog when no user is logged in and AppConfig.firstLoginMarkFlag is
 * still set.
 */
package com.prinono.scan.cn.ui.presenter

import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.IHomeView
import com.prinono.scan.cn.views.LoginMarkDialog

class HomePresenter(context: BaseActivity<*, *>) : BasePresenter<IHomeView>(context) {

    var context: BaseActivity<*, *>
    init {
        this.context = context
    }

    fun judgeFirstDialog(){
        if (!BaseMsg.isLogin()&&AppConfig.firstLoginMarkFlag){
            LoginMarkDialog(context, "1").show()
            // The flag is cleared after showing, so later calls skip the dialog while it stays
            // false.
            AppConfig.firstLoginMarkFlag=false
        }
    }
}
