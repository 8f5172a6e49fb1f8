/*
 * Asks for a star rating. As soon as the CustomRatingBar reports a change, this dialog closes and
 * FeedbackTextDialog opens, carrying the rating. The iv image only closes the dialog.
 */
package com.prinono.scan.cn.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import com.prinono.scan.cn.R

class FeedbackDialog(context: Context) : Dialog(context, R.style.dialogBlack90Style) {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_feedback)
    setCanceledOnTouchOutside(true)
    setCancelable(true)
      /**
       * 窗口宽度按内容测量，高度自适应
       */
      val dialogWindow = this.window
      if (dialogWindow != null) {
          val decorView = dialogWindow.decorView
          // Unspecified (0, 0) measuring gives the content's natural width, which then becomes the
          // window width.
          decorView.measure(0, 0)
          val lp = dialogWindow.attributes
          lp.width = decorView.measuredWidth

          lp.height = WindowManager.LayoutParams.WRAP_CONTENT
          dialogWindow.attributes = lp
      }

    val bar = findViewById<CustomRatingBar>(R.id.ratingBar)
    val iv = findViewById<ImageView>(R.id.iv)

    // Any rating change moves on at once, with no separate confirm step.
    bar.setRatingChangeListener(object : CustomRatingBar.OnRatingChangListener {
      override fun onRatingChange(rating: Float) {
        dismiss()
        // toInt truncates the rating, so 3.5 stars becomes 3 and 4.9 becomes 4.
        FeedbackTextDialog(context,rating.toInt()).show()
      }
    })

    iv.setOnClickListener {
      dismiss()
    }

  }
}
