/*
 * Adds a nullable UserInfoData payload to the fields inherited from BaseResponseEntity.
 */
package com.lc.net.model

class UserInfoBean: BaseResponseEntity() {
    var data: UserInfoData? = null
}
