/*
 * Holds one banner's imgUrl, its imgUrlEn alternative and the detail link it opens.
 */
package com.lc.net.model

class BannerInfo(
    var imgUrl: String,
    var detailUrl: String,
    var imgUrlEn: String
)
