package com.prinono.scan.cn.libs

import android.app.Activity
import android.graphics.Color
import com.prinono.scan.cn.utils.StatusBarUtil

object StatusBarUtils {

    /**
     * isDark asks for dark status bar text. A non-empty color ("#rrggbb") also colors the bar.
     */
    fun setStatusTextColor(isDark: Boolean, activity: Activity, color: String) {
        if (color.isNotEmpty()) {
            StatusBarUtil.setColor(activity, Color.parseColor(color), 0)
        }
        StatusBarUtil.changeStatusBarTextImgColor(activity, isDark)
    }
}
