/*
 * A dialog built with an Activity and a flag s. Its confirm text calls CommonUtils.finishAll and,
 * only when s is "1", then opens LoginActivity through goIntent.
 */
package com.prinono.scan.cn.views

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.activity.LoginActivity

class UpdatePsSuccessDialog  (var context: Activity, val s:String): Dialog(context, R.style.LoadingDialogStyle){
    private var comform_txt: TextView? = null
    @SuppressLint("ResourceType", "SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_ps_success)
        setCanceledOnTouchOutside(false)
        // Canceling with back skips the confirm listener, so neither finishAll nor the login
        // navigation runs.
        setCancelable(true)//设置返回键可以取消，对话框外部不可取消
        val window = this.window
        if (window != null) {
            val decorView = window.decorView
            decorView.measure(0, 0)
            val lp = window.attributes
            lp.width = decorView.measuredWidth
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = lp
        }
        comform_txt =  findViewById(R.id.comform_txt)

        if (comform_txt!=null){
            comform_txt!!.setOnClickListener {
                CommonUtils.finishAll()
                // For any other s, such as "0" or "", only finishAll runs. The Activity passed to
                // the constructor is used for goIntent.
                if ("1"==s){
                    LoginActivity.goIntent(context,"")
                }


            }
        }
    }
}
