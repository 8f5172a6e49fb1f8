/*
 * Holds one line's connection settings; every parameter has a default, so Lines() builds an
 * instance with placeholder values.
 */
package com.lc.net.model

data class Lines(var id:Int = -1,
                 var name:String = "",
                 var region: String = "",
                 var ip: String = "",
                 var encryptMode: String = "",
                 var port: String = "",
                 var level: Int = -1,
                 var passwd: String = "",
                 var protocol: String = "",
                 val state: Int = -1,
                 var pingTime: String? = null)
