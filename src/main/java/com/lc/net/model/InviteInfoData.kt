package com.lc.net.model

import java.util.ArrayList

/**
 * @description 注册填写推荐人的列表
 */
data class InviteInfoData(var inviters: ArrayList<String>)
