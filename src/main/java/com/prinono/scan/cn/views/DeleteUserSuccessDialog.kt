/*
 * Final step of account deletion, reached from DeleteUserDialog after the server call succeeds.
 * Its only button calls CommonUtils.finishAll, then opens GuideActivity with "exit", then closes
 * this dialog.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.activity.GuideActivity

class DeleteUserSuccessDialog(context: Activity) : Dialog(context, R.style.LoadingDialogStyle) {
  var context: Activity = context
  private var sure: TextView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_delete_user_success)
    setCanceledOnTouchOutside(true)
    setCancelable(true)


    /**
     * 窗口宽度按内容测量，高度自适应
     */
    val dialogWindow = this.window
    if (dialogWindow != null) {
      val decorView = dialogWindow.decorView
      // Measuring with (0, 0) means unspecified, so the window takes the content's natural width.
      decorView.measure(0, 0)
      val lp = dialogWindow.attributes
      lp.width = decorView.measuredWidth

      lp.height = WindowManager.LayoutParams.WRAP_CONTENT
      dialogWindow.attributes = lp
    }
    sure = findViewById(R.id.sure)
    sure?.setOnClickListener {
        // Runs before GuideActivity.goIntent, so the launch uses the Activity kept in the context
        // field, not a newly started screen.
        CommonUtils.finishAll()
        GuideActivity.goIntent(context, "exit")
      dismiss()
    }

  }


}
