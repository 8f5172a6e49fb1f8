/*
 * Response whose nullable data holds the inviter list offered during registration.
 */
package com.lc.net.model

/**
 * @description 推荐人相关信息
 */
class InviteInfo : BaseResponseEntity() {
    var data: InviteInfoData? = null
}
