/*
 * Screen where the user types a new password twice and submits it with a token passed in through
 * the launching intent. The two fields are filled in by initView and only used from initData, so
 * initView must run first. When the first field loses focus, the error row is shown if its trimmed
 * text fails CommonUtils.isLetterDigit. While typing, the row is hidden again as soon as the text
 * passes. The confirm button checks length, characters and that both entries match before handing
 * the token and password to the presenter.
 */
package com.prinono.scan.cn.ui.activity

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.presenter.UpdatePasswordPresenter
import com.prinono.scan.cn.ui.view.IUpdatePasswordView
import com.prinono.scan.cn.views.CustomTitleView

class UpdatePasswordActivity : BaseActivity<IUpdatePasswordView,UpdatePasswordPresenter>(),IUpdatePasswordView{
    private var title_view:CustomTitleView?=null
    private var comform_txt:TextView?=null
    /**
     * Starts empty and is replaced in initData by the intent extra, or by an empty string if the
     * extra is missing.
     */
    private var token = ""
    /**
     * Assigned in initView, so any listener or read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ps_edit1:EditText
    private lateinit var ps_edit2:EditText
    private var error_txt:TextView?=null
    private var error_ps:LinearLayout?=null
    companion object{
        fun goIntent(context: Context,token:String) {
            val intent = Intent(context, UpdatePasswordActivity::class.java)
            // Stored under the key "token", the same key initData reads back.
            intent.putExtra("token",token)
            context.startActivity(intent)
        }
    }
    override fun initView() {
        super.initView()
        CommonUtils.addActivity(this)
        setStatusBar(R.color.white, true)
        title_view = this.findViewById(R.id.title_view)
        title_view?.setBackPic(R.mipmap.ic_back_black)
        ps_edit1 = findViewById(R.id.ps_edit1)
        ps_edit2 = findViewById(R.id.ps_edit2)
        error_txt = findViewById(R.id.error_txt)
        error_ps = findViewById(R.id.error_ps)
        comform_txt = this.findViewById(R.id.comform_txt)

    }

    override fun initData() {
        super.initData()
        title_view?.setBackListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        // A missing extra falls back to "", so the presenter would then receive an empty token.
        token = intent.getStringExtra("token")?:""
        /**
         * edittext监听
         */
        ps_edit1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                println("--------->afterTextChanged==${s?.toString()}")
            }

            override fun beforeTextChanged(s: CharSequence?,start: Int,count: Int,after: Int) {
                println("--------->beforeTextChanged==${s?.toString()}")
            }

            override fun onTextChanged(s: CharSequence?,start: Int,before: Int,count: Int) {
                println("--------->onTextChanged==${s?.toString()}")
                // This listener only ever hides the row, never shows it, and only while it is
                // already visible.
                if (error_ps?.visibility ==View.VISIBLE) {
                    //只能输入数字和字母
                    val psStr = ps_edit1.text.toString().trim()
                    if (CommonUtils.isLetterDigit(psStr)) {
                        error_ps?.visibility = View.GONE
                    }
                }
            }

        })
        ps_edit1.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Checks only on focus loss, and it changes visibility without touching error_txt,
                // so the row shows whatever message was last set.
                if(!hasFocus){//失去焦点
                    println("--------->hasFocus==")
                    val psStr = ps_edit1.text.toString().trim()
                    if (!CommonUtils.isLetterDigit(psStr)) {
                        error_ps?.visibility = View.VISIBLE
                    }else{
                        error_ps?.visibility = View.GONE
                    }
                }
            }

        })


        comform_txt?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val ps1 = ps_edit1.text.toString().trim()
                val length = ps1.length
                //密码长度限制
                if(length>=6 && length<=16){

                }else{
                    CommonUtils.showToastSafely(this@UpdatePasswordActivity, R.string.toast_pw_length)
                    return
                }
                //只能输入数字和字母
                if (!CommonUtils.isLetterDigit(ps1)) {
                    CommonUtils.showToastSafely(this@UpdatePasswordActivity, R.string.toast_pw_error)
                    error_ps?.visibility = View.VISIBLE
                    // The single error row serves both the character error and the mismatch error,
                    // so its text is reset each time it is shown.
                    error_txt?.text = CommonUtils.getResourceString(this@UpdatePasswordActivity, R.string.toast_pw_error)
                    return
                }
                val ps2 = ps_edit2.text.toString().trim()
                // Both values are trimmed before comparing, so "abc123 " and " abc123" count as
                // equal.
                if(ps1 == ps2){

                }else{
                    CommonUtils.showToastSafely(this@UpdatePasswordActivity,R.string.toast_pw_un)
                    error_ps?.visibility = View.VISIBLE
                    error_txt?.text = CommonUtils.getResourceString(this@UpdatePasswordActivity,R.string.toast_pw_un)
                    return
                }
                error_ps?.visibility = View.GONE
                // Sends the trimmed first entry. It reaches here only after all three checks pass,
                // and the error row is hidden first.
                mPresenter.pwresetRequest(token,ps1)

            }

        })
    }
    override fun createPresenter(): UpdatePasswordPresenter {
        return UpdatePasswordPresenter(this)
    }

    override fun provideContentViewId(): Int {
        return R.layout.activity_update_ps
    }
}
