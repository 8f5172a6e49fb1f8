/*
 * Pairs a required UserInfoData payload with an integer code and message.
 */
package com.lc.net.model

data class UserInfo(
    val code: Int,
    val `data`: UserInfoData,
    val msg: String
)
