/*
 * Carries one ping job's inputs and outcome; pingTime, pingTimeOut and result can be updated.
 */
package com.lc.net.model

data class PingNetEntity(
    val ip: String,
    val pingCount: Int,
    var pingTimeOut: Int,
    val resultBuffer: StringBuffer,
    var pingTime: String? = null,
    var result: Boolean = true
)
