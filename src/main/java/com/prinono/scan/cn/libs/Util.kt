/*
 * Collects shared helpers in one companion object: asynchronous HTTP POST and GET calls that pass
 * the UTF-8 response text to caller-supplied success or failure lambdas, AES-CBC encryption and
 * decryption exchanged as lowercase hex through the two hex extension functions, a shortened MD5
 * digest, URL scheme defaulting, a connectivity check and a background port probe. Each request
 * builds its own AsyncHttpClient, so headers given for one call never carry over to another. The
 * only shared state is the key, IV, Gson instance and log tag, and the setters of the key, IV and
 * tag are private, so only this object can change them.
 */
package com.prinono.scan.cn.libs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import java.io.IOException
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Util {
    companion object {

        // AES key and IV, both 16 bytes long
        var hashKey = "YOUR_AES_KEY_16B"
            private set
        var hashIv = "YOUR_AES_IV_16BY"
            private set

        private val hexArray = "0123456789ABCDEF".toCharArray()

        val gson = Gson()

        /**
         * Tag under which LogPrint writes every message.
         */
        var TAG = "--------Demo Log Info -------"
            private set

        /**
         * Adds each header pair to a new client and posts the params; the result reaches the
         * caller later through the handler's callbacks, not by the time this returns.
         */
        public fun DoPost (path:String, param: RequestParams, sucCallBack: (responseString: String)->Unit, failCallBack: (responseString: String, statusCode: Int)->Unit, headers: Map<String, String>? = null) {
            val client = AsyncHttpClient()
            if (headers != null) {
                for ((key, value) in headers) {
                    client.addHeader(key, value)
                }
            }
            client.post(path, param, object : AsyncHttpResponseHandler() {

                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    if (responseBody == null) {
                        throw NullPointerException()
                    }
                    sucCallBack.invoke(String(responseBody, Charsets.UTF_8))
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                    // No response body is reported as a timeout
                    if (responseBody == null) {
                        // The -1 replaces the real status code, so callers can tell a missing body
                        // apart from any status the server sent.
                        failCallBack.invoke("Time Out !!", -1)
                    } else {
                        failCallBack.invoke(String(responseBody, Charsets.UTF_8), statusCode)
                    }
                }
            })
        }

        /**
         * Follows the same flow as DoPost but with an 8000 ms timeout. On failure it logs the
         * error message with the status code appended, then always forwards the real statusCode,
         * with the text "null" standing in for a missing body.
         */
        public fun DoGet (path:String, sucCallBack: (responseString: String)->Unit, failCallBack: (responseString: String, statusCode: Int)->Unit, headers: Map<String, String>? = null) {
            val client = AsyncHttpClient()
            client.setTimeout(8000)
            if (headers != null) {
                for ((key, value) in headers) {
                    client.addHeader(key, value)
                }
            }
            client.get(path,
                object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                        if (responseBody == null) {
                            throw NullPointerException()
                        }
                        sucCallBack.invoke(String(responseBody, Charsets.UTF_8))
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                        if (error != null) {
                            LogPrint("DoGet: " + error.message + statusCode)
                        }
                        val body = if (responseBody == null) "null" else String(responseBody, Charsets.UTF_8)
                        failCallBack.invoke(body, statusCode)
                    }
                }
            )
        }

        /**
         * Encrypts the UTF-8 bytes with the stored key and IV, then hex-encodes them. PKCS7 always
         * adds padding, so a 5-byte input fills one 16-byte block and yields 32 hex characters,
         * while a 16-byte input gains a whole padding block and yields 64.
         */
        @JvmStatic
        fun AESEncrypt(text: String): String {
            val key = SecretKeySpec(hashKey.toByteArray(Charsets.UTF_8), "AES")
            val iv = IvParameterSpec(hashIv.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key, iv)
            val original = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
            return original.toHexString()
        }

        /**
         * Reverses AESEncrypt and needs its hex output made with the same key and IV; doFinal
         * throws if the byte length is not a multiple of 16 or the padding does not check out.
         */
        @JvmStatic
        fun AESDecrypt(text: String): String {
            val key = SecretKeySpec(hashKey.toByteArray(Charsets.UTF_8), "AES")
            val iv = IvParameterSpec(hashIv.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, iv)
            val original = cipher.doFinal(text.hexStringToByteArray())
            return String(original, Charsets.UTF_8)
        }

        // Returns the middle 16 hex characters of the 32-character MD5 digest
        fun getMd5(plainText: String): String {
            val secretBytes: ByteArray
            try {
                secretBytes = MessageDigest.getInstance("md5").digest(plainText.toByteArray(Charsets.UTF_8))
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("\u6ca1\u6709\u8fd9\u4e2amd5\u7b97\u6cd5\uff01")
            }
            // The signum 1 makes the digest read as positive, so toString(16) has no minus sign
            // but drops leading zero digits, which the loop below puts back.
            var md5code = BigInteger(1, secretBytes).toString(16)
            // Pad with leading zeros to 32 characters
            for (i in 0 until 32 - md5code.length) {
                md5code = "0" + md5code
            }
            // Keeps indexes 8 through 23 of the 32-character digest.
            return md5code.substring(8, 24)
        }

        @Throws(IOException::class)
        fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

        /**
         * Reads two characters at a time as base 16, so "7f" gives 127 and "ff" gives 255, stored
         * as -1. Because count is length / 2, an odd trailing character is ignored, and a non-hex
         * pair throws NumberFormatException.
         */
        fun String.hexStringToByteArray(): ByteArray {
            val count = length / 2
            val bytes = ByteArray(count)
            for (i in 0 until count) {
                val index = i * 2
                bytes[i] = substring(index, index + 2).toInt(16).toByte()
            }
            return bytes
        }

        public fun LogPrint(msg: String) {
            Log.e(TAG, msg)
        }

        public fun GetUrl(url: String): String {
            return if (url.startsWith("http://") or url.startsWith("https://")) {
                url
            } else {
                "http://" + url
            }
        }

        /**
         * Returns true only when an active network exists, reports itself connected and has state
         * CONNECTED; no active network, or any exception while reading it, gives false.
         */
        fun checkNetworkState(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                val activeNetworkInfo = manager.activeNetworkInfo
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected
                    && activeNetworkInfo.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            } catch (e: Exception) {
            }
            return false
        }

        // Checks on a background thread whether port 443 of the domain accepts a connection
        fun testDomain(domain: String, callback: (Boolean) -> Unit) {
            // The callback runs on this new thread rather than the caller's, so UI work done in it
            // has to switch threads.
            Thread {
                val socket = Socket()
                socket.soTimeout = 8000
                var reachable = true
                try {
                    // A failed lookup, a refused connection or the 8000 ms timeout all throw here,
                    // which logs the error and reports the domain as unreachable.
                    socket.connect(InetSocketAddress(domain, 443), 8000)
                    if (socket.isConnected) {
                        socket.close()
                    }
                } catch (e: Exception) {
                    LogPrint(e.toString())
                    reachable = false
                }
                callback(reachable)
            }.start()
        }

    }


}
