/*
 * Runs the email sign-up screen. The user enters an email, a code sent to that email, a password
 * and an optional invite code. Each field is checked when it loses focus and again while the user
 * types, and only valid input reaches RegisterPresenter.register. initView finds the views and
 * starts an asynchronous bind to LcWebSocketClientService. initData wires the listeners and
 * requests the first captcha image; it relies on the view fields from initView, and a null field
 * makes its safe calls skip that wiring without error. The presenter can get the captcha ImageView
 * through code_img() and the websocket client through client2(); onDestroy stops the resend
 * countdown and releases the binding.
 */
package com.prinono.scan.cn.ui.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.CountDownTimer
import android.os.IBinder
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.im.LcWebSocketClient
import com.prinono.scan.cn.im.LcWebSocketClientService
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.presenter.RegisterPresenter
import com.prinono.scan.cn.ui.view.IRegisterView
import com.prinono.scan.cn.views.CustomTitleView
import com.zhpan.bannerview.utils.BannerUtils

/**
 * Serves as both the activity and the IRegisterView passed to its own presenter, so the presenter
 * calls back into this instance.
 */
class RegisterActivity : BaseActivity<IRegisterView, RegisterPresenter>(), IRegisterView {
    override fun provideContentViewId(): Int = R.layout.activity_register

    override fun initView() {
        super.initView()

        setStatusBar(R.color.white, true)
        // The bind completes later in onServiceConnected, so client2 stays null for a while after
        // initView returns.
        bindService()
        title_view = findViewById(R.id.title_view)
        title_view?.setBackPic(R.mipmap.ic_back_black)
        edit_email = findViewById(R.id.edit_email)
        error_email = findViewById(R.id.error_email)
        send_txt = findViewById(R.id.send_txt)
        edit_code = findViewById(R.id.edit_code)
        error_code = findViewById(R.id.error_code)
        edit_ps = findViewById(R.id.edit_ps)
        eye_img = findViewById(R.id.eye_img)
        error_ps = findViewById(R.id.error_ps)
        comform_txt = findViewById(R.id.comform_txt)
        code_img = findViewById(R.id.code_img)
        edit_invite = findViewById(R.id.edit_invite)
        error_invite = findViewById(R.id.error_invite)
        tvUser = findViewById(R.id.tv_user)
        btnPrivacy = findViewById(R.id.btnPrivacy)

    }

    private fun bindService() {
        val intent = Intent(
            this@RegisterActivity,
            LcWebSocketClientService::class.java
        )

        // The result of the bind request is kept in isConnected so that onDestroy unbinds only
        // when this call returned true. BIND_AUTO_CREATE creates the service if it is not already
        // running.
        isConnected = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun initData() {
        super.initData()

        val registerText = CommonUtils.getResourceString(this, R.string.login_login)
        title_view?.setRightText(registerText)
        (title_view?.rightTextView?.layoutParams as ViewGroup.MarginLayoutParams)
            .setMargins(0, 0, BannerUtils.dp2px(20f), 0) //设置上下左右边距
        title_view?.setRightColorText(resources.getColor(R.color.mainFontColor))
        title_view?.setRightTextSize(resources.getDimension(R.dimen.font_small))
        // By default the right title button opens LoginActivity with an empty comefrom and leaves
        // this screen on the back stack.
        title_view?.setRightListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LoginActivity.goIntent(this@RegisterActivity, "")
            }

        })
        // A missing extra becomes "", so the "home" branch below is skipped.
        comefrom = intent.getStringExtra("comefrom") ?: ""

        // When the screen is opened from "home", the right button gets a different colour, and its
        // listener is replaced with one that starts LoginActivity and then finishes this screen.
        if (comefrom == "home") {
            title_view?.setRightText(
                CommonUtils.getResourceString(
                    this,
                    R.string.login_login
                )
            )
            title_view?.setRightColorText(resources.getColor(R.color.color_8506ff))
            title_view?.setRightListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }

            })


        }
        title_view?.setBackListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Sets up a 60,000 ms countdown that ticks every 1,000 ms and is used to throttle resends
        // of the email code.
        time = TimeCount(60 * 1000, 1000)
        send_txt?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val email = edit_email?.text?.toString()?.trim() ?: ""
                // An invalid address shows the error and returns before the presenter call, so the
                // countdown does not start.
                if (!CommonUtils.isMail(email)) {
                    error_email?.visibility = View.VISIBLE
                    return
                } else {
                    error_email?.visibility = View.INVISIBLE
                }

                mPresenter.sendEmailCode(email)
                // The countdown starts as soon as the request is issued, without waiting for the
                // presenter's result.
                time?.start()

            }

        })
        edit_email?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                println("--------->beforeTextChanged==${s?.toString()}")
            }

            // While typing, this check can only hide a visible email error and never shows one. It
            // uses CommonUtils.isEmail, which is a different call from the isMail used on focus
            // loss and on submit.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                println("--------->onTextChanged==${s?.toString()}")
                if (error_email != null && error_email?.visibility == View.VISIBLE) {
                    if (CommonUtils.isEmail(edit_email?.text.toString().trim())) {
                        error_email?.visibility = View.INVISIBLE
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
                println("--------->afterTextChanged==${s?.toString()}")
            }

        })

        // Leaving the email field re-checks it with isMail and shows or hides the error to match.
        edit_email?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    println("--------->hasFocus==")
                    val email = edit_email?.text?.toString()?.trim() ?: ""
                    if (!CommonUtils.isMail(email)) {
                        error_email?.visibility = View.VISIBLE
                    } else {
                        error_email?.visibility = View.INVISIBLE
                    }
                }

            }
        }


        edit_ps?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                println("--------->beforeTextChanged==")
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                println("--------->onTextChanged==")
                // Like the email watcher, this only clears a visible error. It checks
                // isLetterDigit and not length, so a too-short password can clear the error here
                // and have it shown again on submit.
                if (error_ps != null && error_ps?.visibility == View.VISIBLE) {
                    val pw = edit_ps?.text?.toString()?.trim() ?: ""
                    if (CommonUtils.isLetterDigit(pw)) {
                        error_ps?.visibility = View.INVISIBLE
                    }
                }
            }

            override fun afterTextChanged(p0: Editable?) {
                println("--------->afterTextChanged==")
            }

        })

        // On focus loss only the character rule is applied; the 6–16 length range is enforced in
        // the submit handler.
        edit_ps?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    println("--------->hasFocus==")
                    val pw = edit_ps?.text?.toString()?.trim() ?: ""
                    if (!CommonUtils.isLetterDigit(pw)) {
                        error_ps?.visibility = View.VISIBLE
                    } else {
                        error_ps?.visibility = View.INVISIBLE
                    }
                }
            }

        }


        eye_img?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // psShow true means the password is currently visible.
                // PasswordTransformationMethod masks it again and HideReturnsTransformationMethod
                // shows it, and the eye icon is swapped to match.
                if (psShow) {
                    edit_ps?.transformationMethod = PasswordTransformationMethod.getInstance()
                    psShow = false
                    CommonUtils.imageLoad(eye_img, R.mipmap.lc_weixianshi_icon)

                } else {
                    edit_ps?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    psShow = true

                    CommonUtils.imageLoad(eye_img, R.mipmap.lc_xianshi_icon)
                }
                // Moves the caret back to the end of the text after the transformation method is
                // swapped.
                edit_ps?.setSelection(edit_ps!!.length())


            }

        })

        edit_invite?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Hides a visible invite error once the text passes isLetterDigit.
                if (error_invite != null && error_invite?.visibility == View.VISIBLE) {
                    val inviteCode = edit_invite?.text?.toString()?.trim() ?: ""
                    if (CommonUtils.isLetterDigit(inviteCode)) {
                        error_invite?.visibility = View.INVISIBLE
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        edit_invite?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {

                if (!hasFocus) {
                    println("--------->hasFocus==")
                    val inviteCode = edit_invite?.text?.toString()?.trim() ?: ""
                    // An empty invite code is allowed; only non-empty text that fails
                    // isLetterDigit shows the error.
                    if (!TextUtils.isEmpty(inviteCode) && !CommonUtils.isLetterDigit(inviteCode)) {
                        error_invite?.visibility = View.VISIBLE
                    } else {
                        error_invite?.visibility = View.INVISIBLE
                    }
                }


            }
        }
        // Checks the fields in this order: email format, non-empty code, invite format, password
        // length, then password characters. The first failure shows its error and returns, so the
        // presenter is called only when every check passes.
        comform_txt?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val email = edit_email?.text.toString().trim()
                if (!CommonUtils.isMail(email)) {
                    error_email?.visibility = View.VISIBLE
                    return
                } else {
                    error_email?.visibility = View.INVISIBLE
                }
                var inviteCode = ""
                val code = edit_code?.text?.toString()?.trim() ?: ""
                if (code.isEmpty()) {
                    CommonUtils.showToastSafely(this@RegisterActivity, R.string.toast_edil_code)
                    error_code?.visibility = View.VISIBLE
                    return
                } else {
                    error_code?.visibility = View.INVISIBLE
                }
                val pw = edit_ps?.text?.toString()?.trim() ?: ""
                // inviteCode carries the trimmed invite text. It stays empty only when edit_invite is
                // null.
                inviteCode = edit_invite?.text?.toString()?.trim() ?: inviteCode
                if (!TextUtils.isEmpty(inviteCode) && !CommonUtils.isLetterDigit(inviteCode)) {
                    error_invite?.visibility = View.VISIBLE
                    return
                }
                // The length is measured after trimming. For example, "abc12" has 5 characters and
                // fails with the length toast; "abcdef" has 6 and goes on to the isLetterDigit
                // check.
                if (6 > pw.length || 16 < pw.length) {
                    CommonUtils.showToastSafely(this@RegisterActivity, R.string.toast_pw_length)
                    error_ps?.visibility = View.VISIBLE
                    return
                } else if (!CommonUtils.isLetterDigit(pw)) {
                    CommonUtils.showToastSafely(this@RegisterActivity, R.string.toast_pw_error)
                    error_ps?.visibility = View.VISIBLE
                    return
                } else {
                    error_ps?.visibility = View.INVISIBLE
                }
                // inviteCode may be "" here, because an empty invite passed the check above.
                mPresenter.register(email, pw, code, inviteCode)
            }

        })
        code_img?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the captcha image asks the presenter for a new captcha.
                mPresenter.getCaptcha()
            }
        })
        tvUser?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the BaseMsg.userProtocol page in CommonH5Activity, using a resource string
                // as the title.
                CommonH5Activity.newInstance(
                    this@RegisterActivity,
                    BaseMsg.userProtocol,
                    CommonUtils.getResourceString(this@RegisterActivity, R.string.ysxx),
                    false
                )
            }
        })
        btnPrivacy?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the BaseMsg.privacyProtocol page the same way, with its own title string.
                CommonH5Activity.newInstance(
                    this@RegisterActivity,
                    BaseMsg.privacyProtocol,
                    CommonUtils.getResourceString(this@RegisterActivity, R.string.ysxy),
                    false
                )
            }
        })

        // Requests the first captcha once the screen is set up, without the user tapping the
        // image.
        mPresenter.getCaptcha()
    }

    override fun createPresenter(): RegisterPresenter {
        // The presenter receives this activity as its view.
        return RegisterPresenter(this)
    }

    /**
     * Declared inner so the timer can reach send_txt. onFinish makes the button clickable again
     * and shows the retry text.
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            send_txt?.let {
                it.setText(R.string.get_code_again)
                it.setClickable(true)
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            send_txt?.setClickable(false)
            // Integer division truncates, so 59,999 ms left displays as "59s" and 999 ms displays
            // as "0s".
            send_txt?.setText((millisUntilFinished / 1000).toString() + "s")
        }
    }

    override fun code_img(): ImageView? {
        // Returns null until initView has run.
        return code_img
    }

    private var title_view: CustomTitleView? = null
    private var edit_email: EditText? = null
    private var error_email: LinearLayout? = null

    /**
     * Filled from the "comefrom" extra in initData; "home" selects the other login-button
     * behaviour.
     */
    private var comefrom = ""


    private var send_txt: TextView? = null

    private var edit_code: EditText? = null
    private var error_code: LinearLayout? = null

    private var edit_ps: EditText? = null
    private var eye_img: ImageView? = null
    private var error_ps: LinearLayout? = null

    private var comform_txt: TextView? = null

    private var code_img: ImageView? = null

    private var edit_invite: EditText? = null
    private var error_invite: LinearLayout? = null

    private var tvUser: TextView? = null
    private var btnPrivacy: TextView? = null


    /**
     * True only when bindService returned true; onDestroy reads it and resets it after unbinding.
     */
    private var isConnected: Boolean = false
    /**
     * This field, webSClientService and client2 stay null until onServiceConnected.
     * onServiceDisconnected only logs, so after a disconnect they keep their last values.
     */
    private var binder: LcWebSocketClientService.LcWebSocketClientBinder? = null
    private var webSClientService: LcWebSocketClientService? = null
    private var client2: LcWebSocketClient? = null

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder) { //服务与活动成功绑定
            Log.e("RegisterActivity", "服务2与活动成功绑定")
            // Casts the IBinder to the service's own binder type; a binder of any other type would
            // throw ClassCastException here.
            binder = service as LcWebSocketClientService.LcWebSocketClientBinder
            webSClientService = binder?.service
            client2 = webSClientService?.client2
        }

        override fun onServiceDisconnected(arg0: ComponentName?) { //服务与活动成功断开
            Log.e("RegisterActivity", "服务2与活动成功断开")
        }
    }

    /**
     * Returns null until the service connection has delivered a client.
     */
    override fun client2(): LcWebSocketClient? {
        return client2
    }

    private var time: TimeCount? = null

    /**
     * Cancelling the timer stops onTick and onFinish from touching send_txt after the screen is
     * gone. The isConnected guard stops a second unbind.
     */
    override fun onDestroy() {
        super.onDestroy()
        time?.cancel()
        time = null

        if (isConnected) {
            unbindService(serviceConnection)
            isConnected = false
        }
    }

    /**
     * Starts false, so the first tap on the eye icon reveals the password.
     */
    private var psShow = false
    companion object {

        /**
         * Starts RegisterActivity with the given comefrom extra; passing "home" makes the right
         * title button start LoginActivity and finish this screen.
         */
        fun goIntent(context: Context, comefrom: String) {
            val intent = Intent(context, RegisterActivity::class.java)
            intent.putExtra("comefrom", comefrom)
            context.startActivity(intent)
        }
    }
}
