/*
 * Handles an encrypted version-check response for the splash: it decrypts it, reports a server
 * error, or caches the app info and compares versions. A newer version opens the download link in
 * a browser. Otherwise it fills the shared Ref holders with an encrypted login request and posts
 * it, then opens home when the login succeeds.
 */
package com.prinono.scan.cn.ui.activity

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.lc.net.model.AppInfo
import com.lc.net.model.CommonRetData
import com.lc.net.model.UserInfo
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.libs.Version
import com.loopj.android.http.RequestParams
import es.dmoral.toasty.Toasty
import kotlin.jvm.internal.Ref

class SplashStartDecryptCallback(
        private val splash: Splash,
        private val params: Ref.ObjectRef<RequestParams?>,
        private val jsonParam: Ref.ObjectRef<String?>
) : (String) -> Unit {
    override fun invoke(response: String) {
        // The decrypted text is parsed twice, first as the generic result to read its code and
        // then as AppInfo; a code of 1 means an error whose msg is shown.
        var ret: String? = Util.AESDecrypt(response)
        val retData = Util.gson.fromJson(ret, CommonRetData::class.java)

        if (retData.code == 1) {
            Toast.makeText(splash, retData.msg, Toast.LENGTH_LONG).show()
        } else {
            // The raw decrypted JSON is cached under APP_INFO before it is parsed into the full
            // model.
            BaseMsg.putString(splash, "APP_INFO", ret)
            val appInfo = Util.gson.fromJson(ret, AppInfo::class.java)
            AppConfig.linkCNAppInfo = appInfo.data
            val currentVersion = Version(AppConfig.version)
            val latestVersion = Version(appInfo.data.ver)
            if (currentVersion < latestVersion) {
                Toasty.info(splash, "发现新版本,请立即更新...", Toast.LENGTH_LONG, true).show()
                //根据URL地址创建URI对象
                var url = appInfo.data.downUrl
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://$url"
                }
                val downloadApkUri = Uri.parse(url)
                //默认浏览器方式：
                val intent = Intent(Intent.ACTION_VIEW, downloadApkUri)
                //创建Intent对象，调用系统浏览器
                splash.startActivity(intent)
            } else {
                // Writing into the Ref holders lets the creator of this callback see the request
                // that was built.
                params.element = RequestParams()
                // The body carries the platform, channel, version and UUID, and is encrypted
                // before being added under an empty parameter name.
                jsonParam.element = "{\"plat\":\"android\",\"channel\":\"${AppConfig.channel}\",\"ver\":\"${AppConfig.version}\",\"uuid\":\"${AppConfig.UUID}\"}"
                params.element?.add("", Util.AESEncrypt(jsonParam.element!!))
                Util.DoPost(AppConfig.API.loginUrl, params.element!!, { loginResponse ->
                    ret = Util.AESDecrypt(loginResponse)
                    val userInfo = Util.gson.fromJson(ret, UserInfo::class.java)
                    // Code 1 shows the server message; anything else caches the raw JSON, stores
                    // the user data and opens home.
                    if (userInfo.code == 1) {
                        Toast.makeText(splash, userInfo.msg, Toast.LENGTH_LONG).show()
                    } else {
                        BaseMsg.putString(splash, "APP_USER_INFO", ret)
                        BaseMsg.putUserInfoDataSp(splash, userInfo.data)
                        val intent = Intent(splash, HomeActivity::class.java)
                        splash.startActivity(intent)
                    }
                }, { body, statusCode ->
                    print("ret------->" + body + "    " + statusCode)
                    // On a transport failure, the body and status code are printed, and the body
                    // is shown as a long toast.
                    Toast.makeText(splash, body, Toast.LENGTH_LONG).show()
                })
            }
        }
    }
}
