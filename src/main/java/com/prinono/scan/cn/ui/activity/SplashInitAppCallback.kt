/*
 * Receives the result of a reachability check and, on the UI thread, either starts the splash flow
 * or fetches the page at AppConfig.logoPath to look for a replacement API domain.
 */
package com.prinono.scan.cn.ui.activity

import android.widget.Toast
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.libs.Util

class SplashInitAppCallback(private val splash: Splash) : (Boolean) -> Unit {
    override fun invoke(reachable: Boolean) {
        splash.runOnUiThread {
            if (reachable) {
                splash.start()
            } else {
                val headers = mapOf(Pair("Authorization", ""))
                Util.DoGet(AppConfig.logoPath, {
                    // The splash flow starts only if the marker is in the page; without it, and
                    // when the request fails, only the toast in failCallBack, if any, appears.
                    if (it.contains("NNN=")) {
                        val pattern = "NNN=([\\da-fA-F]+?)=NNN".toRegex()
                        val match = pattern.find(it)
                        // If the markers are present but nothing matches, the domain stays as it
                        // was and the splash flow still starts.
                        match?.run {
                            val domain = Util.AESDecrypt(groupValues[1])
                            AppConfig.domain = domain
                            // BusinessService reads this address only when getInstance first
                            // builds its client, so it has to be set before then.
                            BaseMsg.setBaseUrl(domain)
                        }
                        splash.start()
                    }
                }, failCallBack = { p, _ ->
                    Toast.makeText(splash, p, Toast.LENGTH_LONG).show()
                }, headers = headers)
            }
        }
    }
}
