package com.lc.net.utils

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Holds the application context for code that has no context of its own.
 */
object AppContextUtils {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context = context

    fun getColor(colorId: Int): Int = ContextCompat.getColor(context, colorId)

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
