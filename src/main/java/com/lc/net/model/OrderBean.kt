package com.lc.net.model

/**
 * One page of the user's orders; limit is the page size the server used, the next offset grows by
 * it.
 */
class OrderBean {
    var items: ArrayList<OrderInfo>? = null
    var limit = 0

    class OrderInfo {
        var payAmount = ""
        // 1 支付宝, 2 微信, 3 PayPal, 4 Google
        var payType = 0
        var currency = ""
        var goodsName = ""
        // 下单时间，秒
        var orderTime = 0L
        // 1 已支付, 其它 已取消
        var state = 0
    }
}
