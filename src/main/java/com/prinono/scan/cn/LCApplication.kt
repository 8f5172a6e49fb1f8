/*
 * Sets up process-wide services once when the app process starts. It registers the default
 * pull-to-refresh header and footer, crash handling, the network API settings, a notification
 * channel, the websocket client service, AppsFlyer attribution and the saved language. The init
 * block runs when the Application object is constructed, before onCreate, so every later screen
 * finds the refresh defaults already in place. onCreate then runs its steps in a fixed order.
 * Crash handling is configured and installed first, so failures in the later steps are already
 * routed to AppErrorActivity.
 */
package com.prinono.scan.cn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.util.Log

import androidx.multidex.MultiDexApplication

import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.config.CaocConfig

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.lc.net.http.library.utils.ApiConfig
import com.lc.net.utils.AppContextUtils
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.im.LcWebSocketClientService
import com.prinono.scan.cn.ui.activity.AppErrorActivity
import com.prinono.scan.cn.ui.activity.HomeActivity
import com.prinono.scan.cn.utils.LanguageUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader

class LCApplication : MultiDexApplication() {

    //全局 Context 上下文
    private var appContext: Context? = null

    /**
     * The creators are stored globally by SmartRefreshLayout. Any SmartRefreshLayout that sets no
     * header or footer of its own builds these classic ones with white and textColor as its
     * colours.
     */
    init {
        // setDefaultRefreshHeaderCreator 先于 setDefaultRefreshFooterCreator 调用
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout -> //全局设置
            layout.setPrimaryColorsId(R.color.white, R.color.textColor) //全局设置主题颜色
            ClassicsHeader(context) //指定为经典Header
        }
        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout -> //指定为经典Footer
            ClassicsFooter(context).setDrawableSize(20f)
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // In silent background mode, a crash while no screen is in front does not open the error
        // screen. A second crash within 2000 ms of the last is not routed to AppErrorActivity
        // again, so a crash during startup cannot loop. No details or restart button are shown.
        CaocConfig.Builder.create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .enabled(true)
                .showErrorDetails(false)
                .showRestartButton(false)
                .logErrorOnRestart(true)
                .trackActivities(true)
                .minTimeBetweenCrashesMs(2000)
                .errorDrawable(R.mipmap.ic_launcher)
                .restartActivity(HomeActivity::class.java)
                .errorActivity(AppErrorActivity::class.java)
                .eventListener(CustomEventListener())
                .apply()

        // Installs the handler with the config applied just above, so the apply call must stay
        // before this line.
        CustomActivityOnCrash.install(this)

        // 初始化配置工具类
        val apiConfig = ApiConfig.Builder()
                .setBaseUrl(BaseMsg.baseUrl)
                .setInvalidateToken("990010")
                .setSucceedCode(0)
                .build()

        // Uses the application context, not an Activity, so this long-lived config never holds a
        // screen.
        apiConfig.init(applicationContext)

        AppContextUtils.init(this)

        //Android8.0 创建NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posted notifications must use the id "com.prinono.cn" to land here. Calling this again
            // with the same id does not change the settings a user has already set.
            var notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Low importance shows the notifications without sound.
            notificationManager.createNotificationChannel(NotificationChannel("com.prinono.cn", "Channel One", NotificationManager.IMPORTANCE_LOW)) //设置通知的优先级
        }

        // Runs on every process start. A process started in the background may not start services
        // (Android 8+); the screens' binds create the websocket service then.
        startJWebSClientService()

        // 初始化AppsFlyer SDK
        val conversionListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {
            // Each key and value is logged on its own line at info level. The list that map builds
            // is discarded, and a null map logs nothing.
            override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
                if (conversionData != null) {
                    conversionData.map {
                        Log.i("LCApplication:", "conversion_attribute:  " + it.key
                                + " = " + it.value)
                    }
                }
            }

            override fun onConversionDataFail(errorMessage: String?) {
                Log.e("LCApplication:", "error onAttributionFailure :  $errorMessage")
            }

            // Logged at debug level, unlike conversion data, so it is hidden when only info and
            // above are shown.
            override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
                if (attributionData != null) {
                    attributionData.map {
                        Log.d("LCApplication:", "onAppOpen_attribute: " + it.key + " = " + it.value)
                    }
                }
            }

            override fun onAttributionFailure(errorMessage: String?) {
                Log.e("LCApplication:", "error onAttributionFailure :  $errorMessage")
            }
        }

        // The listener is passed at init, so it must be set up before startTracking begins
        // delivering attribution.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, applicationContext)

        AppsFlyerLib.getInstance().startTracking(this)

        // Runs last, after all services are started.
        LanguageUtils.showLanguage(this)
    }


    /**
     * 启动服务（websocket客户端服务）
     */
    private fun startJWebSClientService() {
        val intent = Intent(this, LcWebSocketClientService::class.java)
        try {
            // Swallowing IllegalStateException lets onCreate go on to AppsFlyer and language setup
            // when the system refuses the start.
            startService(intent)
        } catch (e: IllegalStateException) {
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Only logs each crash-screen event, each under its own tag, and changes no behaviour of the
     * crash flow.
     */
    private class CustomEventListener : CustomActivityOnCrash.EventListener {
        override fun onLaunchErrorActivity() {
            Log.e("onLaunchErrorActivity", "------onLaunchErrorActivity()")
        }

        override fun onRestartAppFromErrorActivity() {
            Log.e("onRestartAppFromErrorActivity", "+++++onRestartAppFromErrorActivity()")
        }

        override fun onCloseAppFromErrorActivity() {
            Log.e("onCloseAppFromErrorActivity", "onCloseAppFromErrorActivity()")
        }
    }

}
