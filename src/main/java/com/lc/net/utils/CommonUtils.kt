/*
 * Gathers app-wide helpers: AES string encryption to hex and back, a shortened MD5 digest, Glide
 * image loading, checks on email and password text, toasts, two activity registries, local IP
 * lookup, a socket JSON payload, and bitmap saving and Base64 conversion. AESEncrypt and
 * AESDecrypt share hashKey, hashIv and the hex helpers, so text only round-trips while both sides
 * use the same values. setSocketInfo calls getCurrentIp, which picks interface scanning or the
 * Wi-Fi manager by network type, and hashes ANDROID_ID through getMd5. The activity lists are
 * shared mutable state: entries must be added before finishAll or finishLoginAll can close them.
 */
package com.lc.net.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.lc.net.R
import com.lc.net.views.CornerTransform

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object CommonUtils {

    /* 匹配邮箱账号规则字符串  */
    const val REGEX_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}\$"

    /**
     * Read by both AES methods as UTF-8 bytes; AES accepts only 16, 24 or 32 byte keys, so any
     * other encoded length makes cipher.init throw InvalidKeyException.
     */
    var hashKey = "AES_KEY_16_BYTES"
        private set
    /**
     * CBC needs a 16-byte IV, so this string must encode to exactly 16 UTF-8 bytes or cipher.init
     * throws InvalidAlgorithmParameterException.
     */
    var hashIv = "a1b2c3d4e5f6g7h8"
        private set

    /**
     * Filled by addActivity and emptied by removeActivity or finishAll; it holds strong references
     * until one of those runs.
     */
    private val activities: MutableList<Activity>  = mutableListOf()
    /**
     * Separate registry for the login flow; nothing here removes single entries, so it empties
     * only through finishLoginAll.
     */
    private val activitiesLogin: MutableList<Activity>  = mutableListOf()

    /**
     * AES加密
     * @param text 待加密内容
     * @return 返回十六进制编码的加密数据
     */
    @JvmStatic
    fun AESEncrypt(text: String): String {
        val dkey = SecretKeySpec(hashKey.toByteArray(), "AES")
        val iv = IvParameterSpec(hashIv.toByteArray())
        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, dkey, iv)
        // Padding rounds the ciphertext up to the next multiple of 16 bytes, so a 5-byte input
        // gives 16 bytes (32 hex chars) and a 16-byte input gives 32 bytes (64 hex chars).
        val byteRet: ByteArray = cipher.doFinal(text.toByteArray())
        return byteRet.toHexString()
    }

    /**
     * AES解密
     * @param text 待解密内容
     * @return 返回解密后的数据
     */
    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun AESDecrypt(text: String): String {
        val dkey  = SecretKeySpec(hashKey.toByteArray(), "AES")
        val iv = IvParameterSpec(hashIv.toByteArray())
        val cipher : Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // Key, IV and transformation must match AESEncrypt exactly; any mismatch usually surfaces
        // as BadPaddingException from doFinal.
        cipher.init(Cipher.DECRYPT_MODE, dkey, iv)
        // Expects the even-length hex produced by AESEncrypt; the plaintext bytes are turned back
        // into a String as UTF-8.
        val byteRet: ByteArray = cipher.doFinal(text.hexStringToByteArray())
        return String(byteRet)
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and returns 16 of the 32 hex characters of the digest.
     */
    fun getMd5(plainText: String): String {
        //定义一个字节数组
        var secretBytes: ByteArray? = null
        try {
            // 生成一个MD5加密计算摘要
            val md = MessageDigest.getInstance("md5")
            //对字符串进行加密
            md.update(plainText.toByteArray())
            //获得加密后的数据
            secretBytes = md.digest()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("没有这个md5算法！")
        }

        //将加密后的数据转换为16进制数字
        var md5code = BigInteger(1, secretBytes!!).toString(16)// 16进制数字
        // 如果生成数字未满32位，需要前面补0
        for (i in 0 until 32 - md5code.length) {
            md5code = "0$md5code"
        }
        // Keeps hex characters 8 to 23, that is digest bytes 4 to 11.
        return md5code.substring(8, 24)
    }

    @Throws(IOException::class)
    fun ByteArray.toHexString(): String {
        // For a Byte, %x prints the unsigned value, so -1 becomes "ff" and 10 becomes "0a"; every
        // byte yields exactly two characters.
        return joinToString("") { "%02x".format(it) }
    }

    fun String.hexStringToByteArray(): ByteArray {
        // length / 2 rounds down, so an odd trailing character is ignored; a non-hex pair throws
        // NumberFormatException, and "ff" parses to 255, which toByte wraps to -1.
        val data = ByteArray(length / 2)
        for (i in data.indices) {
            val index = i * 2
            val v = substring(index, index + 2)
            data[i] = v.toInt(16).toByte()
        }
        return data
    }

    /**
     * The same drawable id serves as both the image and the placeholder; a null view makes this a
     * no-op.
     */
    fun imageLoad(imageView: ImageView?, id: Int){
        val options: RequestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        if (imageView != null) {
            Glide.with(imageView.context).load(id).placeholder(id).apply(options).into(imageView)
        }
    }

    /**
     * Both context and imageView are forced with !!, so a null throws NullPointerException; imgSrc
     * is shown while loading and again if loading fails.
     */
    fun imageLoad(context: Context?, path: String?, imgSrc: Int, imageView: ImageView?){
        val options = RequestOptions()
                .fitCenter()
                .placeholder(imgSrc)
                .error(imgSrc)
        Glide.with(context!!).asBitmap().apply(options).load(path).into(imageView!!)
    }

    /**
     * Same as the variant above but without placeholder or error images.
     */
    fun imageLoad(context: Context?, path: String?, imageView: ImageView?){
        val options = RequestOptions()
                .fitCenter()
        Glide.with(context!!).asBitmap().apply(options).load(path).into(imageView!!)
    }


    fun imageLoadCorner(context: Context, path: String, imageView: ImageView){
        // The corner radius is 6 dp, converted to pixels for this device.
        val cornerTransform = CornerTransform(context, DimensUtils.dp2Px(context, 6))

        val drawable = ColorDrawable(Color.GRAY)
        // CenterCrop runs before cornerTransform, so corners are cut from the already cropped
        // image; gray shows while loading and shape_bg_gray on failure.
        val options =  RequestOptions()
                .centerCrop()
                .placeholder(drawable)
                .transform(CenterCrop(), cornerTransform)

        Glide.with(context)
                .load(path)
                .error(R.drawable.shape_bg_gray)
                .apply(options)
                .into(imageView)
    }

    fun isEmail(strEmail: String): Boolean {
        return if (TextUtils.isEmpty(strEmail)) {
            false
        } else Pattern.matches(REGEX_EMAIL, strEmail)
    }

    /**
     * Applies the same rule as isEmail, but also prints a message to standard output on a
     * mismatch.
     */
    fun isMail(str: String): Boolean{
        if (str.isEmpty())
            return false
        val p = Pattern.compile(REGEX_EMAIL)
        val m = p.matcher(str)
        return if(m.matches())
            true
        else {
            println("输入邮箱格式错误......")
            false
        }
    }

    /**
     * Other characters are allowed, so "ab1!" is true; isLetter also accepts non-ASCII letters.
     */
    fun isLetterDigit(str: String): Boolean {
        if (str.isEmpty())
            return false
        var hasDigit = false
        var hasLetter = false
        for (i in str.indices) {
            if (Character.isDigit(str[i])) {
                hasDigit = true
            } else if (Character.isLetter(str[i])) {
                hasLetter = true
            }
        }
        // Equivalent to hasDigit && hasLetter.
        return !(!hasDigit || !hasLetter)
    }

    /**
     * Requires a digit, a lower-case letter and an upper-case letter, with only ASCII letters and
     * digits: "Ab1" passes, "Ab1!" fails the regex, "abc1" lacks upper case, and an empty string
     * returns false.
     */
    fun isContainAll(str: String): Boolean{
        var hasDigit = false
        var hasLower = false
        var hasUpper = false
        for (i in str.indices){
            if (Character.isDigit(str[i]))
                hasDigit = true
            else if (Character.isLowerCase(str[i]))
                hasLower = true
            else if (Character.isUpperCase(str[i]))
                hasUpper = true
        }
        return if (!hasDigit || !hasLower || !hasUpper)
            false
        else Pattern.matches("^[a-zA-Z0-9]+\$", str)
    }

    fun showToastSafely(context: Context?, msg: String?) {
        val toast = Toast.makeText(context, "", Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.setText(msg)
        toast.show()
    }

    /**
     * When context is null the text resolves to null.
     */
    fun showToastSafely(context: Context?, msgid: Int) {
        val toast = Toast.makeText(context, "", Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        val msg = context?.resources?.getString(msgid)
        toast.setText(msg)
        toast.show()
    }

    fun getResourceString(context: Context?, msgid: Int): String{
        // Falls back to an empty string when context is null.
        return context?.resources?.getString(msgid)?:""
    }

    /**
     * 添加Activity到堆栈
     */
    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    /**
     * 删除Activity到堆栈
     */
    fun removeActivity(activity: Activity?) {
        activities.remove(activity)
    }

    /**
     * 遍历所有Activity并finish
     */
    fun finishAll() {
        // Skips activities already finishing; clearing afterwards leaves the registry empty for
        // the next screens.
        for (activity in activities) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
        activities.clear()
    }

    /**
     * 登录Activity到堆栈
     * @param activity Activity
     */
    fun addLoginActivity(activity: Activity) {
        activitiesLogin.add(activity)
    }

    /**
     * 遍历所有Activity并finish
     */
    fun finishLoginAll() {
        // Works like finishAll, but only on activities added through addLoginActivity.
        for (activity in activitiesLogin) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
        activitiesLogin.clear()
    }

    fun isDestroy(activity: Activity): Boolean {
        // && binds tighter than ||, so isDestroyed is consulted only on API 17 and above; older
        // devices rely on isFinishing alone.
        return activity.isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed
    }

    /**
     * 获取ip
     * @param context Context
     * @return String
     */
    fun getCurrentIp(context: Context): String{
        // Returns "" when there is no connected network or its type is neither mobile nor Wi-Fi; a
        // failure during interface scanning is swallowed, leaving "".
        var ip = ""
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkinfo = connManager.activeNetworkInfo
        if (networkinfo == null || !networkinfo.isConnected) {
            return ip
        }else{
            if (networkinfo.type == ConnectivityManager.TYPE_MOBILE) {
                Log.e("webSocketClient", "mobile")
                try {
                    ip = getIPAddressForNetwork()
                }catch (e: Exception){

                }
            }else if (networkinfo.type == ConnectivityManager.TYPE_WIFI) {
                Log.e("webSocketClient", "wifi")
                ip = getIPAddressForWifi(context)
            }
            return ip
        }
    }

    /**
     * 获取当前网络IP
     */
    @Throws(SocketException::class)
    private fun getIPAddressForNetwork(): String {
        var ip = ""
        // Walks every address of every interface and overwrites ip each time, so the last
        // non-loopback IPv4 address in enumeration order wins; "" if none is found.
        val enNetI = NetworkInterface.getNetworkInterfaces()
        while (enNetI.hasMoreElements()) {
            val netI = enNetI.nextElement()
            val enumIpAddr = netI.inetAddresses
            while (enumIpAddr.hasMoreElements()) {
                val inetAddress = enumIpAddr.nextElement()
                if (!inetAddress.isLoopbackAddress
                    && inetAddress is Inet4Address
                ) {
                    ip = inetAddress.getHostAddress()
                }
            }
        }
        return ip
    }

    /**
     * 获取当前 WifiIP
     * @param context Context
     * @return String
     */
    private fun getIPAddressForWifi(context: Context): String {
        val wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Switches Wi-Fi on if it is off before reading the connection info.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true)
        }
        val wifiInfo = wifiManager.connectionInfo
        return intIP2String(wifiInfo.ipAddress)
    }


    private fun intIP2String(ip: Int): String {
        return (ip and 0xFF).toString() + "." +
                ((ip shr 8) and 0xFF) + "." +
                ((ip shr 16) and 0xFF) + "." +
                (ip shr 24 and 0xFF)
    }

    /**
     * 设置socket数据
     * @param context Context
     * @param cp String
     * @param action String
     * @param channel Int
     * @return String
     */
    fun setSocketInfo(context: Context, cp: String, action: String, channel: Int): String {
        val ip = getCurrentIp(context)
        Log.e("webSocketClient", "ip------$ip")
        // uid comes from BaseMsg with 0 as the default; uuid is the 16-character getMd5 of
        // ANDROID_ID.
        val uid = BaseMsg.getInt(context, "uid", 0)
        val android_id: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val uuid = getMd5(android_id)

        val json = JSONObject()
        try {
            // cp is left out when empty, and platform is always 2; any exception is swallowed, so
            // a partially filled object can still be returned.
            if (!TextUtils.isEmpty(cp)) {
                json.put("cp", cp)
            }
            json.put("action", action)
            json.put("ip", ip)
            json.put("platform", 2)
            json.put("channel", channel)
            json.put("uid", uid)
            json.put("uuid", uuid)
        }catch (e: Exception){

        }
        return json.toString()
    }

    /**
     * 获取手机型号
     * @return String
     */
    fun getDeviceName(): String{
        return Build.MODEL
    }


    /**
     * 保存二维码到本地
     * @param bitmap 要保存的bitmap
     */
    fun saveImageToGallery(context: Context, bitmap: Bitmap, fileName: String?): Boolean {
        // 首先保存图片
        val storePath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "qrcode"
        val appDir = File(storePath)
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        val file = File(appDir, fileName)
        try {
            val fos = FileOutputStream(file)
            //通过io流的方式来压缩保存图片
            val isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
            fos.flush()
            fos.close()
            //保存图片后发送广播通知更新数据库
            val uri = Uri.fromFile(file)
            // Asks the media scanner to index the new file so gallery apps can see it.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            return isSuccess
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Returns null for a null bitmap or on an IOException; JPEG at quality 100, and Base64.DEFAULT
     * wraps lines at 76 characters.
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                baos.flush()
                baos.close()

                val bitmapBytes = baos.toByteArray()
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                // Closing a ByteArrayOutputStream a second time has no effect, so repeating it
                // here after the try block does no harm.
                baos?.flush()
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return result
    }


    /**
     * 打电话
     * @param phoneNum  String
     */
    fun callPhone(context: Context, phoneNum: String){
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:$phoneNum")
        intent.data = data
        context.startActivity(intent)
    }


    fun base64(code: String): Bitmap?{
        var bitmap: Bitmap? = null
        try {
            // Drops the first 22 characters before decoding; shorter input throws, which is
            // caught, and null is returned.
            val str: String = code.substring(22, code.length)
            val decodedBytes = Base64.decode(str, Base64.DEFAULT)
            // decodeByteArray yields null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }catch (e: Exception){
            e.printStackTrace()
        }
        return bitmap
    }

    fun copy(context: Context?,data: String){
        // Stores the text as a plain-text clip with a null label; a null context skips the copy.
        val cm : ClipboardManager? = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        cm?.setPrimaryClip(ClipData.newPlainText(null, data))
    }

}
