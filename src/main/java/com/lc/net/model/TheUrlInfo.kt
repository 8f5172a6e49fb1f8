/*
 * Groups an image id with a URL name and path; all three are required.
 */
package com.lc.net.model

data class TheUrlInfo(var imgId: Int,
                      var urlName: String,
                      var urlPath: String)
