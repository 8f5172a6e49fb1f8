/*
 * Serializable response holding a status code, message and non-null app configuration data.
 */
package com.lc.net.model

import java.io.Serializable

data class AppInfo(
    var code: Int,
    var `data`: AppInfoData,
    var msg: String
) : Serializable
