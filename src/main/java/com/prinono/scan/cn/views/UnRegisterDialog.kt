/*
 * A dialog whose confirm text starts RegisterActivity and then calls CommonUtils.finishAll. The
 * back key or a touch outside closes it without running that action. Its window width comes from a
 * measure pass.
 */
package com.prinono.scan.cn.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.activity.RegisterActivity

class UnRegisterDialog  (context: Context) : Dialog(context, R.style.LoadingDialogStyle){
    private var comform_txt: TextView? = null
    @SuppressLint("ResourceType", "SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_unregister)
        setCanceledOnTouchOutside(true)
        setCancelable(true)//设置返回键和对话框外部都可以取消
        val window = this.window
        if (window != null) {
            val decorView = window.decorView
            // Measuring with 0 for both specs is UNSPECIFIED mode, so the decor view reports its
            // natural width. That width becomes the window width.
            decorView.measure(0, 0)
            val lp = window.attributes
            lp.width = decorView.measuredWidth
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = lp
        }
        comform_txt =  findViewById(R.id.comform_txt)

        // If the layout has no comform_txt, the dialog still shows but has no confirm action.
        if (comform_txt!=null){
            comform_txt!!.setOnClickListener {
                // The register screen is started from the dialog's context before finishAll runs.
                context.startActivity(Intent(context, RegisterActivity::class.java))
                CommonUtils.finishAll()
            }
        }
    }
}
