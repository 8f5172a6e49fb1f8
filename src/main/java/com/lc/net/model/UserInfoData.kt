/*
 * Holds user account fields; isNewPayer and uid default to -1 when omitted.
 */
package com.lc.net.model

data class UserInfoData(
    val email: String,
    val expireTime: String,
    var token: String,
    val uuid: String,
    val goodsId: Int,
    val goodsName: String,
    var inviteCode: String = "",
    var pwd: String,
    var isNewPayer: Int = -1,
    var uid: Int = -1
)
