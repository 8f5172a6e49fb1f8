/*
 * Main screen of a VPN client, built on one shared AppConfig state. On create it shows the cached
 * app and user info, then fetches the line list and makes its first entry the chosen node. It also
 * binds to XSocksService, which reports status changes back through statusChanged. The connect
 * button either asks for system VPN consent and starts the service with the chosen node, or sends
 * it a disconnect. On resume, a changed node while connected triggers a disconnect, and the
 * isReconnect flag turns the next "disconnected" status into a fresh connect. loadUserInfo must
 * run before getLine and connectVPN, because both read the lateinit userInfo.
 */
package com.prinono.scan.cn.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.text.Html
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.AppInfo
import com.lc.net.model.AppInfo1
import com.lc.net.model.CommonRetData
import com.lc.net.model.Lines
import com.lc.net.model.RetLineData
import com.lc.net.model.UserInfo
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.libs.MaqueeText
import com.prinono.scan.cn.libs.StatusBarUtils
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.views.AlertView
import com.prinono.scan.cn.xsocks.XSocksService

import es.dmoral.toasty.Toasty

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar

class MainActivity : AppCompatActivity(), XSocksService.StatusListener {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; setState dereferences it
     * with !!, so setState may only run while the service is bound.
     */
    var mService: XSocksService? = null
    var state = "disconnected"
    /**
     * One-shot flag: set by refreshPage after it asks a connected service to disconnect, and
     * consumed by setState when the "disconnected" status arrives.
     */
    var isReconnect = false
    lateinit var lblUserID: TextView
    lateinit var lblExpiration: TextView
    lateinit var lblUserType: TextView
    lateinit var btnLineName: Button
    lateinit var btnChooseLine: Button
    lateinit var btnMore: ImageButton
    lateinit var lblNoticeMsg: MaqueeText
    lateinit var btnNav: Button
    lateinit var imgNav: ImageView
    lateinit var imgRegion: ImageView
    lateinit var btnConnect: ImageView
    lateinit var imgLoading: ImageView
    /**
     * Filled by loadUserInfo from the stored JSON; read by connectVPN for the expiry and by
     * getLine for the token.
     */
    lateinit var userInfo: UserInfo
    /**
     * Holds the first entry of the line list after a successful getLine.
     */
    lateinit var currentLine: Lines

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        StatusBarUtils.setStatusTextColor(true, this, "")
        AppConfig.currentAppPage = AppConfig.AppPageName.MainActivity

        lblUserID = findViewById<TextView>(R.id.txtUID)
        lblExpiration = findViewById<TextView>(R.id.lblExpiration)
        lblUserType = findViewById<TextView>(R.id.txtAccountType)
        btnLineName = findViewById<Button>(R.id.btnLineName)
        btnChooseLine = findViewById<Button>(R.id.btnChooseLine)
        lblNoticeMsg = findViewById<MaqueeText>(R.id.lblNoticeMsg)
        imgRegion = findViewById<ImageView>(R.id.imgRegion)

        btnLineName.setOnClickListener {
            var intent = Intent(this, LinesActivity::class.java)
            startActivity(intent)
        }

        btnMore = findViewById<ImageButton>(R.id.btnMore)
        btnMore.setOnClickListener {
            var intent = Intent(this, AboutusActivity::class.java)
            startActivity(intent)
        }

        btnChooseLine.setOnClickListener {
            var intent = Intent(this, LinesActivity::class.java)
            startActivity(intent)
        }

        btnNav = findViewById<Button>(R.id.btnNav)
        btnNav.setOnClickListener {
            startActivity(Intent(this@MainActivity, NavActivity::class.java))
        }
        imgNav = findViewById<ImageView>(R.id.imgNav)
        imgNav.setOnClickListener {
            startActivity(Intent(this@MainActivity, NavActivity::class.java))
        }

        btnConnect = findViewById<ImageView>(R.id.btn_connect)
        // When AppConfig does not report the network as ONLINE, the button shows an AlertView
        // popup instead of touching the VPN.
        btnConnect.setOnClickListener {
            if (AppConfig.netConnect == AppConfig.NetConnectState.ONLINE) {
                connectVPN()
            } else {
                var alertView = AlertView(this@MainActivity)
                alertView.showPopupWindow()
            }
        }
        // The listener returns true for every event, which consumes them, so the click listener
        // above only fires through the explicit performClick on ACTION_UP. The 0.94 scale gives
        // press feedback and is undone on UP or CANCEL.
        btnConnect.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        btnConnect.animate()
                            .scaleX(0.94f)
                            .scaleY(0.94f)
                            .setDuration(200)
                            .start()
                    }

                    MotionEvent.ACTION_CANCEL -> btnConnect.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()

                    MotionEvent.ACTION_UP -> {
                        btnConnect.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(200)
                            .start()
                        btnConnect.performClick()
                    }
                }
                return true
            }
        })
        lblNoticeMsg.setOnClickListener {
            if (AppConfig.linkCNAppInfo?.noticeUrl != "") {
                var msgurl = AppConfig.linkCNAppInfo?.noticeUrl ?: ""
                val noticeIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        if ((msgurl.startsWith("http://") || msgurl.startsWith("https://"))
                        ) msgurl else "http://" + msgurl
                    )
                )
                startActivity(noticeIntent)
            }
        }

        imgLoading = findViewById<ImageView>(R.id.imgLoading)
        if (!CommonUtils.isDestroy(this)) {
        Glide.with(this).load(R.drawable.loading).into(imgLoading)
        }

        // loadUserInfo goes first because getLine builds its Authorization header from
        // userInfo.data.token.
        loadUserInfo()
        getLine()

        // BIND_AUTO_CREATE creates the service if needed; mServiceConnection then stores it, syncs
        // the button and registers this activity as listener.
        bindService(
            Intent(this, XSocksService::class.java),
            mServiceConnection,
            Context.BIND_AUTO_CREATE
        )

        // The version response is only printed here; nothing on screen depends on it.
        BusinessService.getInstance().appVer().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<AppInfo1>(this, true) {
                override fun onSuccess(response: AppInfo1) {
                    println("appVer---++--->" + response.data)
                }
            })
    }

    fun openNavPage() {
        startActivity(Intent(this@MainActivity, NavActivity::class.java))
    }

    /**
     * Renders msg as HTML in a custom layout. The dialog is not cancelable, so only the OK button
     * closes it. Any exception while building it is swallowed, and then no dialog appears.
     */
    fun alertDialog(msg: String) {
        try {
            val mLayoutInflater = this@MainActivity.getLayoutInflater()
            val mView: View = mLayoutInflater.inflate(R.layout.dialog_view, null)
            val tv_tip_msg = mView.findViewById<TextView>(R.id.tv_tip_msg)
            val btn_ok = mView.findViewById<Button>(R.id.btn_ok)
            tv_tip_msg.setText(
                Html.fromHtml(
                    msg
                )
            )
            var mAlertDialog = AlertDialog.Builder(this).setView(mView).show()
            mAlertDialog.setCancelable(false)

            btn_ok.setOnClickListener { mAlertDialog?.dismiss() }
        } catch (ex: Exception) {
        }
    }

    fun connectVPN() {
        //解析到期日，格式不对时抛出异常
        Calendar.getInstance().time
        var dateExpireTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
            userInfo.data.expireTime.toString()
        )
        // The expiry becomes a Calendar, but nothing below reads it.
        val expireTime = Calendar.getInstance()
        expireTime.setTime(dateExpireTime)

        // Only the exact string "disconnected" starts a connection; "connecting",
        // "connected_text", "disconnecting" or any other value sends a disconnect instead.
        if (AppConfig.vpnConnectState == "disconnected") {
            val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            imgLoading.visibility = View.VISIBLE
            if (!CommonUtils.isDestroy(this)) {
            Glide.with(this).load(R.drawable.connecting).apply(options)
                .into(findViewById<ImageView>(R.id.btn_connect))
            }

            // prepare returns an Intent when the user still has to grant VPN consent, and null
            // when consent already exists. In the null case onActivityResult is called directly
            // with RESULT_OK, so both paths start the service in the same place. While the consent
            // screen is open, the button goes back to the disconnected image.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                startActivityForResult(intent, 0)
                imgLoading.visibility = View.GONE
                if (!CommonUtils.isDestroy(this)) {
                Glide.with(this).load(R.drawable.disconnected_text).apply(options)
                    .into(findViewById<ImageView>(R.id.btn_connect))
                }
            } else {
                onActivityResult(0, Activity.RESULT_OK, null)
            }
        } else {
            if (!CommonUtils.isDestroy(this)) {
            Glide.with(this).load(R.drawable.disconnected_text)
                .into(findViewById<ImageView>(R.id.btn_connect))
            }

            // The disconnect is only requested here; the button image changes again when the
            // service reports its new status through statusChanged.
            val intent = Intent(this, XSocksService::class.java)
            intent.action = "disconnect"
            startService(intent)
        }
    }

    /**
     * Copies the service's status into AppConfig.vpnConnectState, so other code that reads it sees
     * the same value, and picks the button image. A status outside the four handled strings is
     * still stored but leaves the UI unchanged.
     */
    fun setState() {
        AppConfig.vpnConnectState = mService!!.status
        var options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

        when (AppConfig.vpnConnectState) {
            "disconnected" -> {
                imgLoading.visibility = View.GONE

                if (!CommonUtils.isDestroy(this)) {
                Glide.with(this).load(R.drawable.disconnected_text).apply(options)
                    .into(findViewById<ImageView>(R.id.btn_connect))
                }
                // The flag is cleared before connectVPN so a later "disconnected" cannot loop.
                // connectVPN now sees "disconnected" and connects with the newly chosen node.
                if (isReconnect) {
                    isReconnect = false
                    connectVPN()
                }
            }
            "connected_text" -> {
                imgLoading.visibility = View.GONE
                if (!CommonUtils.isDestroy(this)) {
                Glide.with(this).load(R.drawable.connected_text).apply(options)
                    .into(findViewById<ImageView>(R.id.btn_connect))
                }
            }
            "connecting" -> {
                imgLoading.visibility = View.VISIBLE
                if (!CommonUtils.isDestroy(this)) {
                Glide.with(this).load(R.drawable.connecting).apply(options)
                    .into(findViewById<ImageView>(R.id.btn_connect))
                }
            }
            "disconnecting" -> {
                imgLoading.visibility = View.VISIBLE
                if (!CommonUtils.isDestroy(this)) {
                Glide.with(this).load(R.drawable.connecting).apply(options)
                    .into(findViewById<ImageView>(R.id.btn_connect))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The binding made in onCreate is released even before or after the service connection.
        mService?.unregisterListener(this)
        unbindService(mServiceConnection)
    }

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            mService = (binder as XSocksService.LocalBinder).service
            // setState runs before registration, so the button reflects the service's current
            // status even if no change event ever arrives.
            setState()
            mService!!.registerListener(this@MainActivity)
        }

        // Called only when the bound service's process goes away unexpectedly, not on
        // unbindService.
        override fun onServiceDisconnected(componentName: ComponentName) {
            // The listener is removed before the reference is dropped.
            mService!!.unregisterListener(this@MainActivity)
            mService = null
        }
    }

    /**
     * Reached either from the consent screen or directly from connectVPN; requestCode is not
     * checked. A connect needs both consent and a chosen node. The server extra is "ip:port",
     * built from the node with mode 2, the local address from the string resource and an empty
     * target.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && AppConfig.chooseNode != null) {
            val intent = Intent(this, XSocksService::class.java)
                .setAction("connect")
                .putExtra("server", AppConfig.chooseNode?.ip + ":" + AppConfig.chooseNode?.port)
                .putExtra("cipher", AppConfig.chooseNode?.encryptMode)
                .putExtra("password", AppConfig.chooseNode?.passwd)
                .putExtra("mode", 2)
                .putExtra("local", getString(R.string.local))
                .putExtra("target", "")
            startService(intent)
        } else if (mService != null) {
            // No consent or no line: the button goes back to the service's state.
            setState()
        }
    }

    /**
     * The status argument is ignored; setState reads the status from mService itself.
     */
    override fun statusChanged(status: String) {
        setState()
    }

    /**
     * Reads two JSON strings saved under "APP_INFO" and "APP_USER_INFO" and parses them with Gson.
     * The app info goes into AppConfig.linkCNAppInfo, where the notice text and URL come from.
     */
    fun loadUserInfo() {
        val jsonStr = BaseMsg.getString(this@MainActivity, "APP_INFO", "")
        var objInfo: AppInfo? = null
        if (jsonStr != null) {
            objInfo = Util.gson.fromJson(jsonStr, AppInfo::class.java)
            AppConfig.linkCNAppInfo = objInfo!!.data

        }

        var jsonStrUseInfo = BaseMsg.getString(this@MainActivity, "APP_USER_INFO", "")
        if (jsonStrUseInfo != null) {
            userInfo = Util.gson.fromJson(jsonStrUseInfo, UserInfo::class.java)
        }

        if (userInfo != null) {
            if (userInfo.data != null) {
                var vUserId = userInfo.data.email
                // A user with an empty email is shown by uuid instead.
                if (vUserId == "") {
                    vUserId = userInfo.data.uuid
                }
                lblUserID.text = vUserId ?: ""

                lblExpiration.text = userInfo.data.expireTime.toString()
                lblUserType.text = userInfo.data.goodsName
                lblNoticeMsg.text = AppConfig.linkCNAppInfo?.notice
            } else {
                // A stored user record without a data object only raises an error toast; the
                // labels keep their layout text.
                Toasty.error(this@MainActivity, "接口错误", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshPage()
    }

    /**
     * The first resume after AppConfig.firstOpen is set only clears the flag, leaving the line
     * that getLine set in place. Later resumes check whether a different line was picked.
     */
    fun refreshPage() {
        if (AppConfig.firstOpen) {
            AppConfig.firstOpen = false
            return
        } else {

            if (AppConfig.chooseNode != null) {
                // Compares the two nodes by an MD5 of "ip:port:encryptMode:protocol:passwd". A
                // change in any of the five fields counts as a new node, while a name-only change
                // does not.
                if (Util.getMd5("${AppConfig.chooseNode?.ip}:${AppConfig.chooseNode?.port}:${AppConfig.chooseNode?.encryptMode}:${AppConfig.chooseNode?.protocol}:${AppConfig.chooseNode?.passwd}") !=
                    Util.getMd5("${AppConfig.tempChangeNode?.ip}:${AppConfig.tempChangeNode?.port}:${AppConfig.tempChangeNode?.encryptMode}:${AppConfig.tempChangeNode?.protocol}:${AppConfig.tempChangeNode?.passwd}")
                ) {
                    AppConfig.chooseNode = AppConfig.tempChangeNode
                    // When connected, connectVPN sends a disconnect. Setting isReconnect makes
                    // setState connect again, with the adopted node, once "disconnected" comes
                    // back.
                    if (AppConfig.vpnConnectState == "connected_text") {
                        connectVPN()
                        isReconnect = true
                    }
                }

                btnLineName.text = AppConfig.chooseNode?.name
                // The region string is used as a drawable resource name. getIdentifier returns 0
                // when no drawable has that name.
                var img = this.resources.getIdentifier(
                    AppConfig.chooseNode?.region,
                    "drawable",
                    this.getPackageName()
                )
                if (!CommonUtils.isDestroy(this)) {
                Glide.with(this).load(img).into(imgRegion)
                }
            }
        }

    }


    /**
     * Sends the token from userInfo as the Authorization header. The response body is
     * AES-decrypted before parsing, and success and failure are both handled on this activity.
     */
    fun getLine() {
        var headers = hashMapOf<String, String>()
        // The token comes from userInfo, so loadUserInfo must have filled it first, as onCreate
        // does.
        headers["Authorization"] = userInfo.data.token

        Util.DoGet(
            AppConfig.API.lineUrl,
            { response ->
                var decryptData = Util.AESDecrypt(response)
                // A response whose whitespace-free text contains ,"data":{}, has an object, not a
                // list, as data and is parsed as CommonRetData. Otherwise it is parsed as
                // RetLineData, and its code and msg are copied into a CommonRetData, so both
                // shapes share the check below.
                var retData = if (decryptData.replace(" ", "").contains(",\"data\":{},")) {
                    Util.gson.fromJson(decryptData, CommonRetData::class.java)
                } else {
                    var ret = Util.gson.fromJson(decryptData, RetLineData::class.java)
                    var commonRet = CommonRetData(-1, Unit, "")
                    commonRet.code = ret.code
                    commonRet.msg = ret.msg
                    commonRet
                }


                // Code 0 means the body holds a line list, so it is parsed again as RetLineData.
                if (retData.code == 0) {
                    var ret = Util.gson.fromJson(decryptData, RetLineData::class.java)

                    currentLine = ret.data[0]
                    AppConfig.nodes = ret.data
                    // chooseNode and tempChangeNode get the same line, so the next refreshPage
                    // finds equal hashes and does not reconnect.
                    AppConfig.chooseNode = currentLine
                    AppConfig.tempChangeNode = currentLine
                    btnLineName.text = currentLine.name
                    var img = this.resources.getIdentifier(
                        currentLine.region,
                        "drawable",
                        this.getPackageName()
                    )
                    if (!CommonUtils.isDestroy(this)) {
                    Glide.with(this).load(img).into(imgRegion)
                    }
                } else {
                    // A nonzero code shows the server's msg as a warning; the current node is left
                    // as it was.
                    Toasty.warning(this@MainActivity, retData.msg, Toast.LENGTH_LONG).show()
                }
            },
            { _, _ ->
                //请求错误时提示网络错误
                Toasty.warning(this@MainActivity, getString(R.string.toast_net_error), Toast.LENGTH_LONG).show()
            },
            headers
        )


    }

    /**
     * Back sends the user to the home screen instead of finishing this activity, so the bound
     * service and this screen's state survive. Returning true stops the default back handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event != null && event.action == KeyEvent.ACTION_DOWN
        ) {
            val i = Intent(Intent.ACTION_MAIN)
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.addCategory(Intent.CATEGORY_HOME)
            this.startActivity(i)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
