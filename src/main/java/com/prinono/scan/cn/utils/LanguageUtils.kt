package com.prinono.scan.cn.utils

import android.content.Context
import android.content.res.Resources
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import java.util.Locale

/**
 * The app runs in Chinese or English only. The stored "language" value ("zh" or "en") wins;
 * when it is empty the system language decides, and any Chinese locale counts as zh.
 */
object LanguageUtils {

    fun showLanguage(context: Context) {
        val language = BaseMsg.getString(context, "language", "").ifEmpty {
            if (Resources.getSystem().configuration.locales[0].language == "zh") "zh" else "en"
        }
        val locale = if (language == "zh") Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH
        val resources = context.resources
        val config = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun currentZhOrEn(): String {
        val locale = AppContextUtils.getContext().resources.configuration.locales[0]
        return if (locale.language == "zh") "zh" else "en"
    }
}
