/*
 * Drives a password-reset screen where the user enters an email, asks for a code, then submits the
 * reset. initView finds the views, and initData wires listeners that check the email through
 * CommonUtils and switch the error_email row between VISIBLE and INVISIBLE; they rely on those
 * fields, since a null view makes each ?. call a silent no-op. A valid send press starts the
 * shared TimeCount and asks ForgetPresenter to send the code. Confirm hands the email, the edit_ps
 * text and the presenter's captchaId to pwresetRequest, and onDestroy cancels and clears the
 * timer.
 */
package com.prinono.scan.cn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.presenter.ForgetPresenter
import com.prinono.scan.cn.ui.view.IForgetView
import com.prinono.scan.cn.views.CustomTitleView

class ForgetActivity : BaseActivity<IForgetView, ForgetPresenter>(), IForgetView {
    private var title_view: CustomTitleView? = null
    private var edit_email: EditText? = null
    private var send_txt: TextView? = null
    private var comform_txt: TextView? = null
    private var error_email: LinearLayout? = null
    private var edit_ps: EditText? = null

    /**
     * Created in initData and read by the send button and onDestroy; null before initData and
     * after onDestroy.
     */
    private var time: TimeCount? = null

    companion object {
        fun goIntent(context: Context) {
            context.startActivity(Intent(context, ForgetActivity::class.java))
        }
    }

    override fun provideContentViewId(): Int {
        return R.layout.activity_forget
    }

    override fun createPresenter(): ForgetPresenter {
        return ForgetPresenter(this)
    }

    override fun initView() {
        super.initView()
        setStatusBar(R.color.white, true)
        CommonUtils.addActivity(this)
        title_view = findViewById(R.id.title_view)
        title_view?.setBackPic(R.mipmap.ic_back_black)
        edit_email = findViewById(R.id.edit_email)
        send_txt = findViewById(R.id.send_txt)
        comform_txt = findViewById(R.id.comform_txt)
        error_email = findViewById(R.id.error_email)
        edit_ps = findViewById(R.id.edit_ps)
    }

    override fun initData() {
        super.initData()
        title_view?.setBackListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Runs 60000 ms in total with a tick every 1000 ms, so the send button is blocked for
        // about a minute.
        time = TimeCount(60000, 1000)
        edit_email?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                println("--------->afterTextChanged==" + s?.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                println("--------->beforeTextChanged==" + s?.toString())
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                println("--------->onTextChanged==" + s?.toString())
                // This listener only hides the error once the text becomes valid. Showing it is
                // left to focus loss and the two buttons, so the warning does not appear while the
                // user is still typing.
                if (error_email?.visibility == View.VISIBLE) {
                    val email = edit_email?.text.toString().trim()
                    if (CommonUtils.isEmail(email)) {
                        error_email?.setVisibility(View.INVISIBLE)
                    }
                }
            }
        })

        edit_email?.onFocusChangeListener = (object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Validation runs only when the field loses focus, not when it gains it.
                if (!hasFocus) {
                    println("--------->hasFocus==")
                    val email = (edit_email?.getText()?.toString()?.trim() ?: "")
                    if (!CommonUtils.isMail(email)) {
                        error_email?.setVisibility(View.VISIBLE)
                    } else {
                        error_email?.setVisibility(View.INVISIBLE)
                    }
                }
            }
        })

        send_txt?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                var email = (edit_email?.getText()?.toString()?.trim() ?: "")
                if (!CommonUtils.isMail(email)) {
                    error_email?.setVisibility(View.VISIBLE)
                } else {
                    // The countdown starts before the request and does not depend on its result.
                    time?.start()
                    error_email?.setVisibility(View.INVISIBLE)
                    mPresenter.sendEmailCode(email)
                }
            }
        })

        comform_txt?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val email = (edit_email?.getText()?.toString()?.trim() ?: "")
                if (!CommonUtils.isMail(email)) {
                    error_email?.setVisibility(View.VISIBLE)
                    // An invalid email stops here, so the password field is not checked at all.
                    return
                } else {
                    error_email?.setVisibility(View.INVISIBLE)
                }
                val pw = (edit_ps?.getText()?.toString()?.trim() ?: "")
                // Text that is empty after trimming, including spaces only, shows a toast and
                // sends no request.
                if (pw.length == 0) {
                    CommonUtils.showToastSafely(this@ForgetActivity, R.string.toast_edil_code)
                    return
                }
                // The same edit_ps text fills both of the second and third arguments.
                mPresenter.pwresetRequest(email, pw, pw, mPresenter.captchaId)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // A CountDownTimer keeps ticking after the activity is gone, so it is cancelled here to
        // stop onTick and onFinish from touching send_txt afterwards.
        time?.cancel()
        time = null
    }

    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Restores the retry label and makes the button clickable again once the 60 seconds are
         * up.
         */
        override fun onFinish() {
            send_txt?.setText(R.string.get_code_again)
            send_txt?.isClickable = true

        }

        /**
         * Integer division truncates, so millisUntilFinished = 59400 shows "59s". The button is
         * marked not clickable on every tick.
         */
        override fun onTick(millisUntilFinished: Long) {
            send_txt?.isClickable = (false)
            send_txt?.text = ((millisUntilFinished / 1000).toString() + "s")
        }
    }
}
