package com.lc.net.model

/**
 * @description JavaBean
 */
data class CommonRetData(
    var code: Int,
    var `data`: Unit,
    var msg: String
) : RetBase()
