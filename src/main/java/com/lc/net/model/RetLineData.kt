/*
 * Same shape as RetData, but its data list is typed to Lines.
 */
package com.lc.net.model

data class RetLineData(val code: Int,
                       var data: List<Lines>,
                       val msg: String) : RetBase() {
}
