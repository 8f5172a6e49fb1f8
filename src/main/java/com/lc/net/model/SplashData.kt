/*
 * Pairs an icon value, defaulting to -1, with two required text strings.
 */
package com.lc.net.model

data class SplashData(var icon: Int = -1,
                      var textZh :String,
                      var textEn: String)
