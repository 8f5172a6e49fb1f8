/*
 * Serves as the error screen for CustomActivityOnCrash. onCreate reads the crash details from the
 * launching intent and builds a JSON report with device and app fields. It passes the report
 * through Util.AESEncrypt and posts it once to AppConfig.API.postErrUrl, ignoring both callbacks.
 * The restart button relaunches the app through the CaocConfig carried in that same intent.
 */
package com.prinono.scan.cn.ui.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.lc.net.utils.AppConfig
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.libs.Util
import com.loopj.android.http.RequestParams

class AppErrorActivity : AppCompatActivity() {
    lateinit var btnRestart: Button
    /**
     * Stays null until onCreate reads it from the intent; the restart click checks it before use.
     */
    private var config: CaocConfig? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_app_error)
        // The status bar color can only be set from API 21 on; failures are swallowed and the
        // default bar stays.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.setStatusBarColor(Color.parseColor("#26073f"))
            }
        } catch (e: Exception) {

        }
        btnRestart = findViewById(R.id.btnRestart)
        var params: RequestParams = RequestParams()
        val stackTraceFromIntent = CustomActivityOnCrash.getStackTraceFromIntent(intent)
        val activityLogFromIntent = CustomActivityOnCrash.getActivityLogFromIntent(intent)
        val allErrorDetailsFromIntent = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, intent)
        // Escape the error text so it can be embedded in the JSON string below
        val escapedDetails = allErrorDetailsFromIntent.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        // The raw ANDROID_ID does not go into the report; only its MD5 digest, from
        // CommonUtils.getMd5, is sent as uuid.
        val androidId: String = Settings.Secure.getString(
            this.getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        var md5Uuid = CommonUtils.getMd5(androidId)
        // The JSON is built by string concatenation, and only errMsg is escaped above. For
        // example, a detail line with a quote, such as say "hi", becomes say \"hi\", so the string
        // stays closed.
        var errorTx=
            "{\"plat\":\"android\"" + ",\"channel\":\"" + BuildConfig.channel + "\"" + ",\"appVer\":\"" + AppContextUtils.getVersionName(this) + "\"" + ",\"uuid\":\"" + md5Uuid + "\"" + ",\"brand\":\"" + Build.MODEL + "\"" + ",\"sysVer\":\"android " + Build.VERSION.RELEASE + "\"" + ",\"sysSDK\":\"" + Build.VERSION.SDK_INT + "\"" + ",\"errMsg\":\"" + escapedDetails + "\"}";
        // The whole JSON text goes into the request as one value after Util.AESEncrypt.
        params.add("",Util.AESEncrypt(errorTx))

        config = CustomActivityOnCrash.getConfigFromIntent(intent)

        //给后台推送错误日志
        Util.DoPost(
            AppConfig.API.postErrUrl,
            params,
            { data: String ->




            },
            { res: String, i: Int ->



            })


        // Restart happens only when both the config and its restartActivityClass are non-null;
        // otherwise tapping the button does nothing.
        btnRestart.setOnClickListener{
            if (config != null) {
                if (config?.restartActivityClass != null) {
                    CustomActivityOnCrash.restartApplication(this, config!!)
                }
            }
        }
    }
}
