/*
 * Dialog that takes a new password and its confirmation and submits them to the server. A text
 * watcher can only hide the first format error, and a focus listener shows or hides that error
 * when the field is left. The confirm click checks length, then format, then match. Only when all
 * three pass does pwresetRequest start the asynchronous call and the dialog close. The response is
 * handled later against the stored Activity.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.BaseResponseEntity
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.utils.LanguageUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.dialog_change_pw.*

class ChangePwDialog : Dialog {

    // Activity used for resources, toasts, the request observer and the success dialog, all of
    // which are still used after this dialog is dismissed.
    var context: Activity

    constructor(context: Activity) : super(context, R.style.LoadingDialogStyle) {
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_change_pw)

        setCanceledOnTouchOutside(true)
        this.setCancelable(true)
        val window = this.window
        if (window != null) {
            val rootview = window.decorView
            // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the layout's natural
            // width, which becomes the window width while the height wraps content.
            rootview.measure(0, 0)
            val layoutParams = window.attributes
            layoutParams.width = rootview.measuredWidth
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }

        this.iv.setOnClickListener {
            this.dismiss()
        }

        // For an English UI both password fields use the smaller font_mini size; getDimension
        // already returns pixels, hence COMPLEX_UNIT_PX.
        if ("en" == LanguageUtils.currentZhOrEn()) {
            this.ps_edit1.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.font_mini)
            )
            this.ps_edit2.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.font_mini)
            )
        }


        this.ps_edit1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Typing can only clear the format error, never raise it, so the message
                // disappears as soon as the input passes isLetterDigit; raising it happens on
                // focus loss and on confirm.
                if (this@ChangePwDialog.error_pw1.visibility == View.VISIBLE) {
                    val ps = this@ChangePwDialog.ps_edit1.text?.toString()?.trim() ?: ""
                    if (CommonUtils.isLetterDigit(ps)) {
                        this@ChangePwDialog.error_pw1.visibility = View.GONE
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        this.ps_edit1.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val ps = this@ChangePwDialog.ps_edit1.text?.toString()?.trim() ?: ""
                if (!CommonUtils.isLetterDigit(ps)) {
                    this@ChangePwDialog.error_pw1.visibility = View.VISIBLE
                } else {
                    this@ChangePwDialog.error_pw1.visibility = View.GONE
                }
            }
        }


        this.comform_txt.setOnClickListener {

            val ps1 = this@ChangePwDialog.ps_edit1.text?.toString()?.trim() ?: ""
            // Length is checked on the trimmed text: 6 and 16 characters pass, while 5 or 17 only
            // show the length toast.
            if (6 > ps1.length || 16 < ps1.length) {
                CommonUtils.showToastSafely(context, R.string.toast_pw_length)

            } else {

                if (!CommonUtils.isLetterDigit(ps1)) {
                    error_pw1?.visibility = View.VISIBLE
                    return@setOnClickListener
                }

                val ps2 = this@ChangePwDialog.ps_edit2.text?.toString()?.trim() ?: ""
                // A mismatch keeps the dialog open with a toast and the second field's error
                // shown.
                if (!ps1.equals(ps2)) {
                    CommonUtils.showToastSafely(context, R.string.toast_pw_un)
                    this@ChangePwDialog.error_pw2.visibility = View.VISIBLE
                } else {
                    error_pw1?.visibility = View.GONE

                    // The request is asynchronous and the dialog closes immediately, so the result
                    // is handled through the Activity rather than this dialog's views.
                    pwresetRequest(BaseMsg.getUserToken(), ps1)
                    dismiss()
                }
            }
        }

    }

    // Sends the token and new password on an IO thread and delivers the result on the main thread;
    // only onSuccess is overridden here.
    private fun pwresetRequest(token: String, newpw: String) {
        BusinessService.getInstance()
            .pwreset(token, newpw)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BaseResponseEntity>(context, true) {

                override fun onSuccess(response: BaseResponseEntity) {

                    // Stored user info is cleared before the success dialog opens, with "1" passed
                    // as its second argument.
                    BaseMsg.clearUserInfo(this@ChangePwDialog.context)

                    UpdatePsSuccessDialog(this@ChangePwDialog.context, "1").show()

                }
            })
    }
}
