package com.lc.net.model

/**
 * @description 邮箱验证码实体类
 */
class EmailCodeInfo {
    /**
     * All three fields default to empty strings, never null.
     */
    var captchaId = ""

    // base64的验证码值
    var captchaValue = ""

    // 验证码值
    var captchaData = ""
}
