/*
 * Describes an item by icon, name and description; icon defaults to -1.
 */
package com.lc.net.model

data class activityBean(
    var icon: Int = -1,
    var name: String = "",
    var description: String = ""
)
