package com.lc.net.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats the server's times (epoch seconds) and today's date.
 */
object DateUtils {

    /** 订单时间: seconds to "yyyy-MM-dd HH:mm:ss". */
    fun formatOrderTime(seconds: Long): String = format("yyyy-MM-dd HH:mm:ss", seconds * 1000)

    /** 到期时间: seconds, as text, to "yyyy-MM-dd HH:mm". */
    fun timeHM(seconds: String): String = format("yyyy-MM-dd HH:mm", (seconds.toLongOrNull() ?: 0L) * 1000)

    /** milliseconds to "yyyy-MM-dd". */
    fun getDateToString1(millis: Long): String = format("yyyy-MM-dd", millis)

    private fun format(pattern: String, millis: Long): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
