package com.prinono.scan.cn.utils

import com.lc.net.model.PingNetEntity
import java.net.InetAddress

/**
 * Measures reachability with InetAddress.isReachable (ICMP echo or a TCP probe on port 7), as
 * there is no ping binary to run.
 */
object PingNetUtil {

    fun ping(entity: PingNetEntity): PingNetEntity {
        try {
            val address = InetAddress.getByName(entity.ip)
            val start = System.nanoTime()
            if (address.isReachable(entity.pingTimeOut * 1000)) {
                entity.pingTime = "${(System.nanoTime() - start) / 1_000_000}ms"
                entity.result = true
                return entity
            }
        } catch (e: Exception) {
            // Unknown host or no permission: reported as a failed ping below.
        }
        // NodeAdapter checks for the text "null" to show a failed line.
        entity.pingTime = "null"
        entity.result = false
        return entity
    }
}
