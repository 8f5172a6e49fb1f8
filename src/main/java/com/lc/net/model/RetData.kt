/*
 * Response with code and msg whose data list can hold any RetBase subtype.
 */
package com.lc.net.model

data class RetData(val code: Int,
                   var data: List<RetBase>,
                   val msg: String) : RetBase() {
}
