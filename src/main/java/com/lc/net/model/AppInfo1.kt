/*
 * Response whose nullable data holds app configuration, with code and message inherited from the
 * base response.
 */
package com.lc.net.model

class AppInfo1 : BaseResponseEntity() {
    var data: AppInfoData? = null
}
