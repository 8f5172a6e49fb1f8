package com.lc.net.model

/**
 * @description 文本和图标的实体对象
 */
data class ItemRegisterEntity(var icon: Int, var text: String)
