/*
 * Ignores both arguments and shows a fixed long error toast over the splash.
 */
package com.prinono.scan.cn.ui.activity

import android.widget.Toast

class SplashStartDataError(private val splash: Splash) : (String, Int) -> Unit {
    override fun invoke(p1: String, p2: Int) {
        Toast.makeText(splash, "数据错误", Toast.LENGTH_LONG).show()
    }
}
