/*
 * Full-screen first-run image that cannot be dismissed by Back or by touching outside. The only
 * way out is tapping the image itself. The image is chosen by language: Chinese when LanguageUtils
 * reports "zh", English for every other value.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.utils.LanguageUtils

class FirstMarkDialog(context: Activity) : Dialog(context, R.style.dialogBlack90Style) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_first_mark)
        // With both switches off, the only exit is the click listener on imageview.
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        /**
         * 设置全屏
         */
        val dialogWindow = this.window
        if (dialogWindow != null) {
            val decorView = dialogWindow.decorView
            decorView.measure(0, 0)
            val lp = dialogWindow.attributes
            // Width and height are both MATCH_PARENT, so the measured size does not affect the
            // window.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT

            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            dialogWindow.attributes = lp
        }

        val imageview = findViewById<ImageView>(R.id.imageview)
        // Any result other than "zh" falls through to the English image.
        if(LanguageUtils.currentZhOrEn().equals("zh")){
            CommonUtils.imageLoad(imageview, R.mipmap.lc_first_dialog_zh)
        }else{
            CommonUtils.imageLoad(imageview, R.mipmap.lc_first_dialog_en)
        }
        imageview.setOnClickListener {
            dismiss()
        }

    }


}
