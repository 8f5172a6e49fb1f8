/*
 * Retrofit turns each annotated method into an HTTP call whose reply Gson parses into the named
 * model, emitted by an RxJava2 Observable. getInstance builds the client once and caches it, so
 * the base address is fixed by whatever BaseMsg.baseUrl returns at that first call.
 * SplashInitAppCallback may replace that address before the splash flow starts; a later change has
 * no effect on a client that is already built.
 */
package com.lc.net.http.api

import com.lc.net.model.AppInfo1
import com.lc.net.model.BaseResponseEntity
import com.lc.net.model.EmailCodeBean
import com.lc.net.model.OrderEntity
import com.lc.net.model.RetData1
import com.lc.net.model.UserInfoBean
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.http.library.net.interceptor.ResponseDecryptInterceptor
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The app's REST API. Every reply is AES-encrypted; ResponseDecryptInterceptor decrypts it before
 * Gson reads it. The stored token goes with every request in the "token" header.
 */
interface BusinessService {

    @GET("api/app/ver")
    fun appVer(): Observable<AppInfo1>

    @FormUrlEncoded
    @POST("api/user/login")
    fun appLogin(@Field("email") email: String, @Field("pwd") pwd: String): Observable<UserInfoBean>

    /**
     * The token travels twice here: as this form field and in the header that getInstance adds to
     * every request.
     */
    @FormUrlEncoded
    @POST("api/user/info")
    fun getUserinfo(@Field("token") token: String): Observable<UserInfoBean>

    @FormUrlEncoded
    @POST("api/app/lines")
    fun appLines(@Field("token") token: String): Observable<RetData1>

    @FormUrlEncoded
    @POST("api/order/list")
    fun orderList(@Field("offset") offset: Int, @Field("token") token: String): Observable<OrderEntity>

    /**
     * Retrofit writes the Boolean into the form as the text "true" or "false".
     */
    @FormUrlEncoded
    @POST("api/mail/code")
    fun mailRegisterCode(@Field("email") email: String, @Field("isRegister") isRegister: Boolean): Observable<EmailCodeBean>

    @GET("api/captcha")
    fun getCaptcha(): Observable<EmailCodeBean>

    @FormUrlEncoded
    @POST("api/captcha/verify")
    fun verifyCaptcha(@Field("captchaId") captchaId: String, @Field("code") code: String): Observable<BaseResponseEntity>

    @FormUrlEncoded
    @POST("api/user/register")
    fun register(
        @Field("email") email: String, @Field("pwd") pwd: String, @Field("captchaId") captchaId: String,
        @Field("code") code: String, @Field("inviteCode") inviteCode: String
    ): Observable<BaseResponseEntity>

    @FormUrlEncoded
    @POST("api/user/pwresetRequest")
    fun pwresetRequest(
        @Field("email") email: String, @Field("pwd") pwd: String, @Field("captchaId") captchaId: String,
        @Field("code") code: String
    ): Observable<UserInfoBean>

    @FormUrlEncoded
    @POST("api/user/pwreset")
    fun pwreset(@Field("token") token: String, @Field("pwd") pwd: String): Observable<BaseResponseEntity>

    @FormUrlEncoded
    @POST("api/user/logout")
    fun logout(@Field("token") token: String): Observable<BaseResponseEntity>

    /**
     * This call has no form body, so the user is identified only by the token header.
     */
    @POST("api/user/cancel")
    fun cancelUser(): Observable<BaseResponseEntity>

    @FormUrlEncoded
    @POST("api/feedback")
    fun feedback(
        @Field("star") star: Int, @Field("type") type: Int, @Field("source") source: Int, @Field("content") content: String
    ): Observable<BaseResponseEntity>

    /**
     * All five values of the store purchase are forwarded as form fields for the server to check.
     */
    @FormUrlEncoded
    @POST("api/pay/google/notify")
    fun notifyooglepPay(
        @Field("orderId") orderId: String, @Field("purchaseId") purchaseId: String,
        @Field("purchaseToken") purchaseToken: String, @Field("signature") signature: String,
        @Field("originalJson") originalJson: String
    ): Observable<BaseResponseEntity>

    companion object {
        // Cached client; the @Synchronized on getInstance stops two threads from building it at
        // once.
        private var instance: BusinessService? = null

        /** Built on first use, from the address BaseMsg.baseUrl holds at that time. */
        @JvmStatic
        @Synchronized
        fun getInstance(): BusinessService {
            // The token header is read from storage on each request, so a new login applies
            // without rebuilding. The header interceptor is added first, so it is the outer one:
            // the decrypt interceptor gets the raw reply before anything else sees it.
            return instance ?: Retrofit.Builder()
                .baseUrl(BaseMsg.baseUrl)
                .client(OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        chain.proceed(chain.request().newBuilder().header("token", BaseMsg.getUserToken()).build())
                    }
                    .addInterceptor(ResponseDecryptInterceptor())
                    .build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(BusinessService::class.java)
                .also { instance = it }
        }
    }
}
