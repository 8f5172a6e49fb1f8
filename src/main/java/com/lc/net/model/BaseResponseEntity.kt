/*
 * Base for server responses: subclasses add a data field and inherit checks that compare code
 * against values read from ApiConfig.
 */
package com.lc.net.model

import com.lc.net.http.library.utils.ApiConfig
import java.io.Serializable

open class BaseResponseEntity : Serializable {

    open var code: Int = 0

    open var msg: String = ""

    open fun success(): Boolean {
        return ApiConfig.getSucceedCode() == code
    }

    open fun tokenInvalid(): Boolean {
        // Compares as strings, so the configured invalid-token value must equal code's decimal
        // text, for example "401".
        return ApiConfig.getInvalidateToken() == code.toString()
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
