/*
 * Runs the login screen: it binds to the web socket service, sets up the title bar, field checks
 * and links, and hands its views and socket clients to LoginPresenter through the ILoginView
 * getters. Binding starts in initView, but the clients only arrive later, in the connection
 * callback, so they stay null until the service connects. initData wires the listeners after the
 * presenter's own initData. onDestroy releases the binding only if bindService reported success.
 */
package com.prinono.scan.cn.ui.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.im.LcWebSocketClient
import com.prinono.scan.cn.im.LcWebSocketClientService
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.presenter.LoginPresenter
import com.prinono.scan.cn.ui.view.ILoginView
import com.prinono.scan.cn.views.CustomTitleView
import com.zhpan.bannerview.utils.BannerUtils
import org.java_websocket.WebSocket

/**
 * The base class calls createPresenter for mPresenter, provideContentViewId for the layout, and
 * initView and initData to set up the screen.
 */
class LoginActivity : BaseActivity<ILoginView, LoginPresenter>(), ILoginView {
    private lateinit var eye_img:ImageView
    private lateinit var edit_ps:EditText
    private lateinit var login_txt:TextView
    private lateinit var edit_email:EditText
    private lateinit var error_email:LinearLayout
    private lateinit var error_ps:LinearLayout
    private var error_txt:TextView?=null
    private lateinit var forget_txt:TextView
    private var yk_txt:TextView?=null
    private var title_view: CustomTitleView? = null
    /**
     * Filled in initData from the "comefrom" extra, and set to an empty string when the extra is
     * missing.
     */
    private var comefrom=""
    private var tvUser:TextView?=null
    private var btnPrivacy:TextView?=null
    companion object {
        /**
         * Stores the caller's tag under "comefrom", which initData reads back to choose the title
         * bar's back behaviour.
         */
        fun goIntent(context: Context, comefrom:String) {
            var intent=Intent(context,LoginActivity::class.java)
            intent.putExtra("comefrom",comefrom)
            context.startActivity(intent)
        }
    }
    /**
     * These four fields are assigned only in onServiceConnected, so client() and client2() return
     * null until the service connects.
     */
    private var webSClientService: LcWebSocketClientService?=null
    private var client: LcWebSocketClient?=null
    private var client2: LcWebSocketClient?=null
    private var binder : LcWebSocketClientService.LcWebSocketClientBinder?=null
    /**
     * Holds the boolean that bindService returned, not whether onServiceConnected has run yet.
     */
    private var isConnected = false
    override fun initView() {
        super.initView()
        setStatusBar(R.color.white,true)
        // The bind is started before the views are looked up, but the connection callback comes
        // later, so nothing here can rely on the clients yet.
        bindService()
        edit_email=findViewById(R.id.edit_email)
        error_email=findViewById(R.id.error_email)
        edit_ps=findViewById(R.id.edit_ps)
        forget_txt=findViewById(R.id.forget_txt)
        error_ps=findViewById(R.id.error_ps)
        login_txt=findViewById(R.id.login_txt)
        eye_img=findViewById(R.id.eye_img)
        yk_txt=findViewById(R.id.yk_txt)
        error_txt=findViewById(R.id.error_txt)
        title_view=findViewById(R.id.title_view)
        tvUser=findViewById(R.id.tv_user)
        btnPrivacy=findViewById(R.id.btnPrivacy)

    }
    //服务连接
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder) {
            Log.e("LoginActivity", "服务与活动成功绑定")
            // The cast assumes the service's onBind returns its LcWebSocketClientBinder.
            binder = iBinder as LcWebSocketClientService.LcWebSocketClientBinder?
            webSClientService = binder?.service
            client = webSClientService?.client
            client2 = webSClientService?.client2
        }

        // Only logs; the cached binder, service and clients keep their last values.
        override fun onServiceDisconnected(componentName: ComponentName?) {
            Log.e("LoginActivity", "服务与活动成功断开")
        }
    }
    /**
     * 绑定服务
     */
    private fun bindService() {
        val bindIntent = Intent(this, LcWebSocketClientService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running, and the returned flag decides
        // whether onDestroy unbinds.
        isConnected = bindService(
            bindIntent,
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }
    override fun onDestroy() {
        super.onDestroy()
        //解绑service
        if (isConnected) {
            unbindService(serviceConnection)
            // Resetting the flag stops a second unbind of the same connection.
            isConnected = false
        }

    }
    override fun initData() {
        super.initData()
        mPresenter.initData()
        var rightTxt=CommonUtils.getResourceString(this, R.string.login_register)
        title_view?.setRightText(rightTxt)
        // Pushes the right-hand "register" text 30 dp in from the right edge, converted to pixels
        // by BannerUtils.dp2px.
        var layoutParams=title_view?.getRightTextView()?.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(0,0, BannerUtils.dp2px(30F),0)
        title_view?.setRightColorText(resources.getColor(R.color.color_7a13b2))
        title_view?.setRightTextSize(resources.getDimension(R.dimen.font_12))
        comefrom=intent.getStringExtra("comefrom")?:""
        // With no caller tag, the title bar gets a back arrow that finishes the screen. Both
        // branches hide the guest-login text.
        if(comefrom == ""){
            title_view?.setBackPic(R.mipmap.ic_back_black)
            title_view?.setBackListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    finish()
                }
            })
            yk_txt?.visibility= View.GONE
        }else{
            yk_txt?.visibility= View.GONE
        }
        edit_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                println("--------->afterTextChanged==${s?.toString()}")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                println("--------->beforeTextChanged==${s?.toString()}")
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                println("--------->onTextChanged==${s?.toString()}")
                // Typing can only clear the email error, and only once isEmail accepts the trimmed
                // text. The error is shown only when the field loses focus.
                if(error_email.visibility==View.VISIBLE){
                    var email=edit_email.text.toString()
                    if(CommonUtils.isEmail(email.trim())){
                        error_email.visibility=View.INVISIBLE
                    }
                }
            }

        })
        edit_email.setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Runs only when focus leaves the field, using isMail on the trimmed text. For
                // example, "abc" leaves focus and shows the error, and a later valid edit hides it
                // again.
                if(!hasFocus){
                    println("--------->hasFocus==")
                    var email=edit_email.text.toString()
                    if(!CommonUtils.isMail(email.trim())){
                        error_email.visibility=View.VISIBLE
                    }else{
                        error_email.visibility=View.INVISIBLE
                    }
                }
            }

        })
        forget_txt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ForgetActivity.goIntent(this@LoginActivity)
            }
        })
        title_view?.setRightListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The sign-up event is sent before RegisterActivity opens. If the socket is not
                // open, it is skipped without notice.
                sendSocketMessage("action_link_signUP")
                RegisterActivity.goIntent(this@LoginActivity,"")
            }
        })
        yk_txt?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                //游客模式登录
                mPresenter.getLogin("","")
            }
        })
        tvUser?.setOnClickListener {
            CommonH5Activity.newInstance(this@LoginActivity, BaseMsg.userProtocol, CommonUtils.getResourceString(this,R.string.ysxx),false)

        }
        btnPrivacy?.setOnClickListener {
            CommonH5Activity.newInstance(this@LoginActivity, BaseMsg.privacyProtocol, CommonUtils.getResourceString(this,R.string.ysxy),false)
        }
    }
    private fun sendSocketMessage(action: String) {
        // A null client (service not yet connected) compares false here, so nothing is built or
        // sent.
        if (client?.isOpen == true) {
            val mobileInfo =
                CommonUtils.setSocketInfo(this, "curpage_install_login", action, BuildConfig.channel)
            try {
                // sent only while the socket reports OPEN
                if (client?.readyState == WebSocket.READYSTATE.OPEN) {
                    client?.send(mobileInfo)
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Calls finish after the default back handling.
        finish()
    }
    override fun createPresenter(): LoginPresenter {
        // Passes this activity as the ILoginView the presenter works with.
        return LoginPresenter(this)
    }
    /**
     * LoginPresenter gets the views through these getters. The lateinit ones throw if read before
     * initView has assigned them.
     */
    override fun eye_img(): ImageView {
        return eye_img
    }
    override fun edit_ps(): EditText {
        return edit_ps
    }
    override fun login_txt(): TextView {
        return login_txt
    }
    override fun edit_email(): EditText {
        return edit_email
    }
    override fun error_email(): LinearLayout {
        return error_email
    }
    override fun error_ps(): LinearLayout {
        return error_ps
    }
    override fun error_txt(): TextView? {
        return error_txt
    }
    /**
     * May return null until onServiceConnected has run.
     */
    override fun client(): LcWebSocketClient? {
        return client
    }
    override fun client2(): LcWebSocketClient? {
        return client2
    }

    /**
     * Supplies the layout whose ids initView looks up.
     */
    override fun provideContentViewId(): Int = R.layout.activity_login
}
