/*
 * Asks the user to confirm deleting their account. The confirm button calls cancelUser on an IO
 * thread and delivers the result on the main thread. On success, stored user info is cleared and
 * DeleteUserSuccessDialog is shown over the same Activity. The cancel button only closes the
 * dialog.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.BaseResponseEntity
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DeleteUserDialog(context: Activity) : Dialog(context, R.style.LoadingDialogStyle) {
  var context: Activity = context
  private var sure: TextView? = null
  private var cancel: TextView? = null


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_delete_user)
    setCanceledOnTouchOutside(true)
    setCancelable(true)


    /**
     * 窗口宽度按内容测量，高度自适应
     */
    val dialogWindow = this.window
    if (dialogWindow != null) {
      val decorView = dialogWindow.decorView
      // A (0, 0) measure spec is UNSPECIFIED in both directions, so measuredWidth is the content's
      // natural width, which then becomes the window width.
      decorView.measure(0, 0)
      val lp = dialogWindow.attributes
      lp.width = decorView.measuredWidth

      lp.height = WindowManager.LayoutParams.WRAP_CONTENT
      dialogWindow.attributes = lp
    }
    sure = findViewById(R.id.sure)
    cancel = findViewById(R.id.cancel)
    // The request is only subscribed here; nothing waits for it, and its callbacks arrive after
    // the dialog has closed.
    sure?.setOnClickListener { BusinessService.getInstance().cancelUser()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : BaseObserver<BaseResponseEntity>(context, false) {
            override fun onSuccess(baseResponseEntity: BaseResponseEntity) {
              if (this@DeleteUserDialog.context != null){
                // Uses the Activity field rather than the dialog, because the dialog is already
                // dismissed by the time the response arrives.
                BaseMsg.clearUserInfo(this@DeleteUserDialog.context)
                DeleteUserSuccessDialog(this@DeleteUserDialog.context).show()
              }
            }

            override fun onFailing(baseResponseEntity: BaseResponseEntity) {
              super.onFailing(baseResponseEntity)
            }
          })
      // Dismisses as soon as the request starts, not when it finishes.
      dismiss()
    }

    cancel?.setOnClickListener { dismiss() }

  }


}
