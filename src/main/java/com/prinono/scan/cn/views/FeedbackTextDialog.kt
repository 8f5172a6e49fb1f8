/*
 * Second feedback step, opened by FeedbackDialog with the chosen star count. The confirm button
 * trims the typed text and sends it with the stars through BusinessService.feedback. The request
 * runs on an IO thread and reports on the main thread, where success shows a toast. The dialog
 * closes right after sending, without waiting for the reply. The iv image closes it without
 * sending anything.
 */
package com.prinono.scan.cn.views

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.BaseResponseEntity
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.app.Dialog

class FeedbackTextDialog(context: Context,star : Int) : Dialog(context, R.style.dialogBlack90Style) {

  /**
   * Filled from the constructor's star argument in init, so the default of 0 is always
   * overwritten.
   */
  var star:Int = 0

  init {
    this.star=star
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_feedback_text)
    setCanceledOnTouchOutside(true)
    setCancelable(true)
    /**
     * 窗口宽度按内容测量，高度自适应
     */
    val dialogWindow = this.window
    if (dialogWindow != null) {
      val decorView = dialogWindow.decorView
      // (0, 0) means unspecified, so measuredWidth is the content's natural width.
      decorView.measure(0, 0)
      val lp = dialogWindow.attributes
      lp.width = decorView.measuredWidth

      lp.height = WindowManager.LayoutParams.WRAP_CONTENT
      dialogWindow.attributes = lp
    }

    val et_text = findViewById<EditText>(R.id.et_text)
    val sure = findViewById<TextView>(R.id.sure)
    val iv = findViewById<ImageView>(R.id.iv)
    sure.setOnClickListener {
        // Only leading and trailing whitespace is removed before sending.
        val text = et_text.text.toString().trim()
      //反馈
        BusinessService.getInstance().feedback(star,0,0,text)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BaseResponseEntity>(context, false) {
              // Only success has a handler here; on failure, BaseObserver's own behaviour applies.
              override fun onSuccess(baseResponseEntity: BaseResponseEntity) {
                CommonUtils.showToastSafely(
                  this@FeedbackTextDialog.context,
                    R.string.feedback_success
                )
              }
            })

      // Runs straight after subscribing, so the toast later appears with the dialog already gone.
      dismiss()
    }

    iv.setOnClickListener {
      dismiss()
    }
  }

}
