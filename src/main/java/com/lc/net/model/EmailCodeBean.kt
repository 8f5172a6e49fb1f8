/*
 * Response whose nullable data holds the captcha id, base64 image value and captcha data.
 */
package com.lc.net.model

/**
 * @description 服务器验证码相关
 */
class EmailCodeBean : BaseResponseEntity() {
    var data: EmailCodeInfo? = null
}
