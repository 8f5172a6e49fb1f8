/*
 * Returns the cache directory of the context that AppContextUtils holds.
 */
package com.prinono.scan.cn.utils

import com.lc.net.utils.AppContextUtils
import java.io.File

object FileUtils {

    fun getCacheDir(): File = AppContextUtils.getContext().cacheDir
}
