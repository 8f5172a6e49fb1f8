/*
 * Converts dp to pixels, rounded to the nearest pixel: 10 dp at density 2.75 is 27.5, plus 0.5,
 * truncated to 28.
 */
package com.lc.net.utils

import android.content.Context

object DimensUtils {

    @JvmStatic
    fun dp2Px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
