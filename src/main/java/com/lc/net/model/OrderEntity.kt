/*
 * Adds an OrderBean payload to BaseResponseEntity, starting as a fresh OrderBean().
 */
package com.lc.net.model

class OrderEntity : BaseResponseEntity() {
    var data: OrderBean = OrderBean()
}
