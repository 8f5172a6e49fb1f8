package com.prinono.scan.cn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.provider.Settings
import com.prinono.scan.cn.im.LcWebSocketClientService
import com.prinono.scan.cn.xsocks.XSocksService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * What the phone does for the app under Robolectric: runs its services and binds them, taps
 * "Allow" on permission requests, delivers the connectivity broadcast, runs the main looper and
 * opens the activities the app starts.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var webSocketService: LcWebSocketClientService
    lateinit var vpnService: XSocksService
    private val answered = HashSet<ShadowActivity.PermissionsRequest>()
    private var startId = 0

    /** The device's id, then the app's two services, their binders handed to whoever binds them. */
    fun runServices() {
        if (::webSocketService.isInitialized) webSocketService.onDestroy() // the last test's process is gone
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5c1f0e2a9b7d4e36")
        webSocketService = Robolectric.setupService(LcWebSocketClientService::class.java)
        vpnService = Robolectric.setupService(XSocksService::class.java)
        for (service in listOf(webSocketService, vpnService)) {
            val intent = Intent(app, service.javaClass)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
        }
    }

    fun connectivityChanged() = app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

    /** One turn of the phone: main looper, permission answers, commands to the VPN service. */
    fun pump(activity: Activity?) {
        shadowOf(Looper.getMainLooper()).idle()
        val request = activity?.let { shadowOf(it).lastRequestedPermission }
        if (request != null && answered.add(request)) {
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        val consent = activity?.let { shadowOf(it).peekNextStartedActivityForResult() }
        if (consent != null && consent.intent.filterEquals(VpnService.prepare(app))) {
            // The VPN consent dialog: the user taps OK and the phone remembers it.
            shadowOf(activity).nextStartedActivityForResult
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Robolectric lists bindService intents here too: only the app's commands carry an action.
            if (intent.component?.className == XSocksService::class.java.name && intent.action != null) {
                vpnService.onStartCommand(intent, 0, ++startId)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until [done] holds or [seconds] pass; gives whether it held. */
    fun waitFor(activity: Activity?, seconds: Int = 15, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            pump(activity)
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** Whether the app started an activity; the permission and VPN consent dialogs it asked for are skipped. */
    fun hasNext(): Boolean {
        while (shadowOf(app).peekNextStartedActivity()?.let {
                it.action == PackageManager.ACTION_REQUEST_PERMISSIONS || it.filterEquals(Intent()) } == true) {
            shadowOf(app).nextStartedActivity
        }
        return shadowOf(app).peekNextStartedActivity() != null
    }

    /** Opens the next activity the app started, if any. */
    fun openNext(): ActivityController<Activity>? {
        if (!hasNext()) return null
        val intent = shadowOf(app).nextStartedActivity
        val name = intent.component?.className ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }
}

/** The phone's VPN builder: Robolectric's fails on addresses and establishes no interface. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder? = null
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder? = null
    @Implementation fun addDnsServer(address: String): VpnService.Builder? = null
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
