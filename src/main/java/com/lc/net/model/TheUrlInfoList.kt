/*
 * Groups TheUrlInfo entries in a mutable list under two title strings.
 */
package com.lc.net.model

data class TheUrlInfoList(
    var title: String,
    var title_pc: String,
    var list: MutableList<TheUrlInfo>
)
