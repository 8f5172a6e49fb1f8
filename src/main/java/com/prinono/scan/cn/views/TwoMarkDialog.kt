/*
 * A full-screen dialog shows a guide image over a button image whose artwork depends on the
 * current language. Back presses and outside touches cannot close it, so within this class tapping
 * the button image is the only way to dismiss it.
 */
package com.prinono.scan.cn.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.utils.LanguageUtils

class TwoMarkDialog(context: Context) : Dialog(context, R.style.dialogBlack90Style) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_two_mark)
        // Turning off both kinds of cancel leaves the button listener below as the dialog's only
        // dismiss path.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        val window = this.window
        if (window != null) {
            val decorView = window.decorView
            decorView.measure(0, 0)
            val lp = window.attributes
            // MATCH_PARENT on both axes makes the window fill the screen.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = lp
        }
        val imageview= findViewById<ImageView>(R.id.imageview)
        val btn_img= findViewById<ImageView>(R.id.btn_img)
        CommonUtils.imageLoad(imageview, R.drawable.icon_guide )

        // Any other result, including null, falls to the English button image.
        if("zh" == LanguageUtils.currentZhOrEn()){
            CommonUtils.imageLoad(btn_img, R.mipmap.lc_two_btn_dialog )

        }else{
            CommonUtils.imageLoad(btn_img, R.mipmap.lc_two_btn_dialog_en )
        }

        // Consumes clicks on the guide image without doing anything
        imageview.setOnClickListener {
        }

        btn_img.setOnClickListener {
            this.dismiss()
        }
    }
}
