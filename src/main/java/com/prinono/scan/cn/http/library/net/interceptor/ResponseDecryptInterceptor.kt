/*
 * Replaces the body of a successful HTTP response with text decrypted by CommonUtils.AESDecrypt,
 * so that later stages of the OkHttp chain see plain content. Failed responses and responses
 * without a body come back unchanged. A body whose reading or decryption throws also comes back
 * unchanged.
 */
package com.prinono.scan.cn.http.library.net.interceptor

import android.util.Log
import com.lc.net.utils.CommonUtils
import java.nio.charset.Charset
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class ResponseDecryptInterceptor : Interceptor {


    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.isSuccessful) {
            val responseBody = response.body
            if (null != responseBody) {
                try {
                    val source = responseBody.source()
                    // Loading the whole body into the source's buffer, then reading a clone of it,
                    // leaves the original stream unread. The unmodified response therefore stays
                    // readable if decryption throws.
                    source.request(Long.MAX_VALUE) // Buffer the entire body.
                    val buffer = source.buffer()

                    //獲取content的編碼
                    val contentType = responseBody.contentType()
                    var charset: Charset = Charset.forName("UTF-8")
                    if (contentType != null) {
                        // charset() returns the UTF-8 argument when the media type names no
                        // charset.
                        charset = contentType.charset(charset)!!
                    }
                    //克隆buffer
                    val clone = buffer.clone()
                    //克隆後的buffer獲取content的內容
                    var responseBodyString = clone.readString(charset)

                    ///对加密数据进行解码
                    val json = CommonUtils.AESDecrypt(responseBodyString)
                    responseBodyString = json.trim()
                    // The new body keeps the original media type but holds the trimmed decrypted
                    // text.
                    val resultResponseBody = ResponseBody.create(contentType, responseBodyString)
                    return response.newBuilder().body(resultResponseBody).build()
                }catch (e: Exception){
                    Log.e("解密异常====》", e.toString())
                }

            } else {
                Log.e("解密异常====》", "\"响应体为空\"")
                return response
            }
        }
        // Non-2xx responses, and responses whose decryption threw, are returned as received.
        return response
    }


}
