/*
 * Builds a horizontal row of five clickable star images and reports a whole-number rating when one
 * is tapped. Each star's click handler captures its own index and calls rate. rate redraws every
 * child and then notifies the listener, if one has been set.
 */
package com.prinono.scan.cn.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Five stars in a row. Tapping star i rates i + 1, fills the stars up to it and tells the listener.
 */
class CustomRatingBar : LinearLayout {

    interface OnRatingChangListener {
        fun onRatingChange(rating: Float)
    }

    private var listener: OnRatingChangListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        orientation = HORIZONTAL
        for (i in 0 until 5) {
            val star = ImageView(context)
            star.setImageResource(android.R.drawable.star_big_off)
            // The loop variable is captured separately for each star, so tapping the star at index
            // 2 rates 3.
            star.setOnClickListener { rate(i + 1) }
            addView(star)
        }
    }

    fun setRatingChangeListener(listener: OnRatingChangListener) {
        this.listener = listener
    }

    private fun rate(stars: Int) {
        // Child i is lit when i < stars. For stars = 3, children 0 to 2 turn on and children 3 and
        // 4 turn off.
        for (i in 0 until childCount) {
            (getChildAt(i) as ImageView).setImageResource(
                if (i < stars) android.R.drawable.star_big_on else android.R.drawable.star_big_off
            )
        }
        listener?.onRatingChange(stars.toFloat())
    }
}
