/*
 * Adds a nullable Lines list to BaseResponseEntity; data stays null until assigned.
 */
package com.lc.net.model

import java.util.ArrayList

class RetData1: BaseResponseEntity() {

    var data: ArrayList<Lines>? = null
}
