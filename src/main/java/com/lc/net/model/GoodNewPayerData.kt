package com.lc.net.model

/**
 * @description 新手用户购买信息
 */
data class GoodNewPayerData(
    var isNewPayer: Int = -1
)
