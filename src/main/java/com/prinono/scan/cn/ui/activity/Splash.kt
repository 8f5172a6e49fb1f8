/*
 * Runs the launch screen: it locks portrait, binds the websocket service, watches connectivity and
 * asks for phone-state and then storage permission. The startup call initApp is reached from
 * onCreate, the network receiver or the permission callback, and each of those checks and sets
 * isInitAppCalled, so it runs once per instance. Startup fetches the server's app version. If the
 * server's version is newer, it opens the download link in a browser. Otherwise it routes to the
 * first-run screen, the guide, or an automatic login followed by the home screen. onDestroy
 * unregisters the receiver, clears the handler and unbinds the service only if binding succeeded.
 */
package com.prinono.scan.cn.ui.activity

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.appsflyer.AppsFlyerLib
import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.AppInfo1
import com.lc.net.model.UserInfoBean
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.BuildConfig
import com.prinono.scan.cn.R
import com.prinono.scan.cn.im.LcWebSocketClient
import com.prinono.scan.cn.im.LcWebSocketClientService
import com.prinono.scan.cn.libs.AppHelper
import com.prinono.scan.cn.libs.StatusBarUtils
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.libs.Version
import com.prinono.scan.cn.utils.LanguageUtils
import es.dmoral.toasty.Toasty
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.java_websocket.WebSocket

class Splash : AppCompatActivity() {
    lateinit var intentFilter: IntentFilter
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Each flag turns true once its permission is seen as granted and never goes back to false;
     * both must be true before startup can run.
     */
    var phonePermission = false
    var filePermission = false
    /**
     * Only cleared and set to null in onDestroy.
     */
    private var mHandler: Handler? = Handler()
    /**
     * Guards against running startup twice when both the permission result and a connectivity
     * broadcast find every condition met.
     */
    var isInitAppCalled: Boolean = false

    /**
     * The result says whether binding was accepted, not whether the service has connected yet;
     * BIND_AUTO_CREATE starts the service if it is not already running.
     */
    private fun bindService(): Boolean {
        //binder成功后会回调
        return this.bindService(
                Intent(this, LcWebSocketClientService::class.java),
                serviceConnection,
                BIND_AUTO_CREATE
        )
    }

    /**
     * Holds the bindService result, so onDestroy unbinds only when a binding exists; it does not
     * reflect the socket state.
     */
    private var isConnected: Boolean = false
    /**
     * Stays null until onServiceConnected runs, so socket messages sent before that are dropped.
     */
    private var client2: LcWebSocketClient? = null
    private var binder: LcWebSocketClientService.LcWebSocketClientBinder? = null
    private var webSClientService: LcWebSocketClientService? = null
    private val serviceConnection = object : ServiceConnection {
        // The cast only works when the service hands back its own binder type, which holds when it
        // runs in the same process.
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder) {
            Log.e("Splash", "服务2与活动成功绑定")
            binder = iBinder as LcWebSocketClientService.LcWebSocketClientBinder
            webSClientService = binder?.getService()
            client2 = webSClientService?.client2
        }

        // The binder, service and client references are left as they were.
        override fun onServiceDisconnected(componentName: ComponentName?) {
            Log.e("Splash", "服务2与活动成功断开")
        }
    }

    /**
     * Does nothing when the service has not connected or the socket is not open; a failed send is
     * caught and ignored, so callers never learn whether the message went out.
     */
    internal fun sendSocketMessage(action: String) {
        client2?.run {
            if (isOpen) {
                val s = CommonUtils.setSocketInfo(this@Splash, "", action, BuildConfig.channel)
                try {
                    //连接处于OPEN状态时才发送
                    if (client2?.readyState === WebSocket.READYSTATE.OPEN) {
                        client2?.send(s)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (e: Exception) {
        }

        AppConfig.currentAppPage = AppConfig.AppPageName.SplashActivity
        setContentView(R.layout.activity_splash)
        // When the app already has a task and the launcher icon starts it again with MAIN and
        // LAUNCHER, this copy finishes so the existing task comes forward instead. The early
        // return skips binding and receiver setup; onDestroy's try block then catches the failure
        // from the uninitialized receiver, and isConnected stays false.
        if (!isTaskRoot) {
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                if (intent.action != null) {
                    if (intent.action.equals(Intent.ACTION_MAIN, ignoreCase = false)) {
                        finish()
                        return
                    }
                }
            }
        }
        // Binding starts here so the client is likely to be ready before startup sends its first
        // socket message.
        isConnected = bindService()
        AppConfig.readPropertiesFile(this, BuildConfig.channel)
        StatusBarUtils.setStatusTextColor(true, this, "#ffffff")
        CommonUtils.addLoginActivity(this@Splash)
        intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        networkChangeReceiver = NetworkChangeReceiver()
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver typically runs right after
        // registration and records the current network state.
        registerReceiver(networkChangeReceiver, intentFilter)

        // Permissions are asked one at a time: phone state with request code 1, then storage with
        // code 2; a permission that is already granted skips its dialog.
        if (ContextCompat.checkSelfPermission(
                        this@Splash,
                        READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                    this@Splash, arrayOf(READ_PHONE_STATE), 1
            )
        } else {
            phonePermission = true
            if (ContextCompat.checkSelfPermission(
                            this@Splash,
                            WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                        this@Splash, arrayOf(WRITE_EXTERNAL_STORAGE), 2
                )
            } else {
                filePermission = true
                // Startup also needs the app to be online here; if it is offline, the network
                // receiver starts it later, once a connection arrives.
                if (AppConfig.netConnect == AppConfig.NetConnectState.ONLINE && !isInitAppCalled) {
                    isInitAppCalled = true
                    initApp()
                }
            }
        }


        // Runs on every creation that passes the duplicate-launch check, whatever the permission
        // outcome.
        AppsFlyerLib.getInstance().setOutOfStore(AppConfig.channel)
        LanguageUtils.showLanguage(this)
    }

    inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Util.checkNetworkState(this@Splash)) {
                AppConfig.netConnect = AppConfig.NetConnectState.ONLINE
                // Checking the current page stops a late connectivity broadcast from restarting
                // startup after another screen has taken over the shared AppConfig page.
                if (AppConfig.currentAppPage == AppConfig.AppPageName.SplashActivity && phonePermission && filePermission && !isInitAppCalled) {
                    isInitAppCalled = true
                    initApp()
                }
            } else {
                // Every offline broadcast records the state and shows a short toast, so repeated
                // drops repeat the message.
                AppConfig.netConnect = AppConfig.NetConnectState.OFFLINE
                val resourceString = CommonUtils.getResourceString(this@Splash, R.string.jcwl)
                Toasty.info(this@Splash, resourceString, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(networkChangeReceiver)
            if (mHandler != null) {
                mHandler?.run {
                    removeCallbacksAndMessages(null)
                }
                mHandler = null
            }
        } catch (e: Exception) {
        }
        // Unbinding without an active binding throws, so the stored bind result gates it.
        if (isConnected) {
            this@Splash.unbindService(serviceConnection)
            isConnected = false
        }
    }

    /**
     * After either permission is granted, the other one is requested if it is still missing, so
     * the grant order does not matter. A denial leaves its flag false and is not asked again, so
     * the screen stays put. Unlike onCreate, this path starts the app without checking the network
     * state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                phonePermission = true
                if (ContextCompat.checkSelfPermission(
                            this@Splash,
                            WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                            this@Splash, arrayOf(WRITE_EXTERNAL_STORAGE), 2
                    )
                }
            }
            2 -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    filePermission = true
                    if (ContextCompat.checkSelfPermission(
                                    this@Splash,
                                    READ_PHONE_STATE
                            ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                                this@Splash, arrayOf(READ_PHONE_STATE), 1
                        )
                    }
                }
            }
        }
        // Shared by both request codes; for example, storage granted at install and phone granted
        // now sets both flags and starts the app here.
        if (phonePermission == true && filePermission == true && !isInitAppCalled) {
            isInitAppCalled = true
            initApp()
        }
    }

    fun initApp() {
        start()
    }

    /**
     * Checks the version on the IO thread and handles the result on the main thread. A newer
     * server version leads to the browser, an equal or older one leads to the next screen, and a
     * failed check leads straight to home.
     */
    fun start() {
        val mObservable = BusinessService.getInstance().appVer()
        mObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<AppInfo1>(this@Splash, false) {
                    override fun onSuccess(response: AppInfo1) {
                        System.out.println("appVer---++--->" + response.data)
                        val appInfo = response.data
                        // When the response has no data, none of the branches runs and the splash
                        // stays on screen.
                        if (appInfo != null) {
                            AppConfig.linkCNAppInfo = appInfo
                            // The comparison uses Version's own ordering of the local version
                            // string against the server's.
                            val currentVersion = Version(AppConfig.version)
                            val latestVersion = Version(appInfo.ver)
                            if (currentVersion < latestVersion) {
                                Toasty.info(this@Splash, R.string.toast_update_msg, Toast.LENGTH_LONG, true).show()
                                //根据URL地址创建URI对象
                                var url = appInfo.downUrl
                                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                    url = "http://$url"
                                }
                                // The splash is not finished, so it is still underneath when the
                                // user comes back from the browser.
                                val downloadApkUri = Uri.parse(url)
                                //默认浏览器方式：
                                val intent = Intent(Intent.ACTION_VIEW, downloadApkUri)
                                //创建Intent对象，调用系统浏览器
                                startActivity(intent)
                            } else {
                                // No stored token means no logged-in user. The first such launch
                                // sends the "active" socket message, opens Splash2Activity and
                                // stores the flag as 1, so later launches go to GuideActivity
                                // instead.
                                if (BaseMsg.getUserToken().isEmpty()) {
                                    if (BaseMsg.getInt(this@Splash, "splash2_activity", 0) == 0) {
                                        sendSocketMessage("active")
                                        Splash2Activity.goIntent(this@Splash, "exit")
                                        BaseMsg.putInt(this@Splash, "splash2_activity", 1)
                                    } else {
                                        GuideActivity.goIntent(this@Splash, "exit")
                                    }
                                } else {
                                    // Logs in again with the stored email and password. On success
                                    // it saves the user data, isNewPayer and uid, stores the
                                    // password again, refreshes user info and opens home; if the
                                    // login fails, home still opens.
                                    val mObservable = BusinessService.getInstance().appLogin(BaseMsg.getUserEmail(), BaseMsg.getUserPwd())
                                    mObservable.subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(object : BaseObserver<UserInfoBean>(this@Splash, false) {
                                                override fun onSuccess(response: UserInfoBean) {
                                                    System.out.println("appVer---++--->" + response.data)
                                                    if (null != this@Splash) {
                                                        BaseMsg.putUserInfoDataSp(this@Splash, response.data)
                                                        BaseMsg.putInt(this@Splash, "isNewPayer", response.data!!.isNewPayer)
                                                        BaseMsg.putInt(this@Splash, "uid", response.data!!.uid)
                                                        BaseMsg.putString(this@Splash, "user_pwd", BaseMsg.getUserPwd())
                                                        AppHelper.getUserInfo(this@Splash)
                                                        startActivity(Intent(this@Splash, HomeActivity::class.java))
                                                    }
                                                }

                                                override fun onFailing(response: UserInfoBean) {
                                                    val homeIntent = Intent(this@Splash, HomeActivity::class.java)
                                                    startActivity(homeIntent)
                                                }
                                            })
                                }
                            }
                        }
                    }

                    // If the version check fails, the app goes to the home screen without any
                    // update or login step.
                    override fun onFailing(response: AppInfo1) {
                        super.onFailing(response)
                        val homeIntent = Intent(this@Splash, HomeActivity::class.java)
                        startActivity(homeIntent)
                    }
                })
    }

    fun installApk(filePath: String) {
        val file = File(filePath)
        val intent = Intent(Intent.ACTION_VIEW)
        val uri: Uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            intent.setAction(Intent.ACTION_VIEW)
            intent.setDataAndType(
                    Uri.parse("file://" + filePath),
                    "application/vnd.android.package-archive"
            )
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                    this@Splash, "com.prinono.scan.cn.fileprovider",
                    file
            )
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            startActivity(intent)
        }
    }
}
