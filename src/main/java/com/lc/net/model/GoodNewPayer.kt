/*
 * Response whose nullable data holds the isNewPayer flag, which defaults to -1 when unset.
 */
package com.lc.net.model

/**
 * @description 新手用户购买信息
 */
class GoodNewPayer : BaseResponseEntity() {
    var data: GoodNewPayerData? = null
}
