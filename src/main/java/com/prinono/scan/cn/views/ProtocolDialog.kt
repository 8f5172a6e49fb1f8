/*
 * Shows a consent dialog that cannot be cancelled, whose protocol text carries two clickable
 * links. Each link opens CommonH5Activity with a BaseMsg address and a title string. The links are
 * placed by finding the first and the last "《" in the text and spanning a fixed length from each.
 * Agreeing stores "protocol" as true through BaseMsg.putBoolean; disagreeing dismisses and calls
 * CommonUtils.finishLoginAll.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.activity.CommonH5Activity
import com.prinono.scan.cn.utils.LanguageUtils

class ProtocolDialog(
    var context: Activity
) : Dialog(context, R.style.dialogBlack90Style) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_protocol)
        setCanceledOnTouchOutside(false)
        // Back presses and outside taps are both disabled, so only the two buttons close the
        // dialog.
        setCancelable(false)

        val window = window
        if (null != window) {
            val view = window.decorView
            view.measure(0, 0)
            val mParams = window.attributes
            mParams.width = view.measuredWidth
            mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = mParams
        }

        // This id comes from the com.lc.net R class, not the app's own.
        val tv_text = findViewById<TextView>(com.lc.net.R.id.text)


        val protocolText = CommonUtils.getResourceString(context, R.string.protocol_text)
        val spannableString = SpannableStringBuilder()
        spannableString.append(protocolText)

        // The span length is fixed per language. For a first "《" at index 10, Chinese gives the
        // range 10 to 16 and other languages 10 to 26, with the end exclusive.
        val userProtocolStart = protocolText.indexOf("《")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                CommonH5Activity.newInstance(
                    context, BaseMsg.userProtocol,
                    CommonUtils.getResourceString(context, R.string.ysxx), false
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Overrides the default link look with a fixed color and no underline.
                ds.color = Color.parseColor("#9441E2")
                ds.isUnderlineText = false
            }

        }, userProtocolStart, if ("zh" == LanguageUtils.currentZhOrEn()) userProtocolStart + 6 else userProtocolStart + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // lastIndexOf places this link at the last "《" in the text, while the first link sits at
        // the first one.
        val privacyProtocolStart = protocolText.lastIndexOf("《")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonH5Activity.newInstance(
                    context, BaseMsg.privacyProtocol,
                    CommonUtils.getResourceString(context, R.string.ysxy), false
                )
                // Clears the tapped TextView's background after the page is launched.
                widget.background = null
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#9441E2")
                ds.isUnderlineText = false
            }

        }, privacyProtocolStart, if ("zh" == LanguageUtils.currentZhOrEn()) privacyProtocolStart + 6 else privacyProtocolStart + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // ClickableSpan.onClick fires only when the TextView uses LinkMovementMethod. The
        // transparent highlight hides the selection color on press.
        tv_text.movementMethod = LinkMovementMethod.getInstance()
        tv_text.highlightColor = Color.TRANSPARENT

        // The text is set after both spans are in place, so the TextView receives the styled
        // builder.
        tv_text.text = spannableString


        val agree = findViewById<TextView>(R.id.agree)
        val disagree = findViewById<TextView>(R.id.disagree)
        agree.setOnClickListener {
            BaseMsg.putBoolean(context, "protocol", true)
            dismiss()
        }
        disagree.setOnClickListener {
            dismiss()
            CommonUtils.finishLoginAll()
        }
    }
}
