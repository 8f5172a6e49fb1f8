package com.lc.net.utils

import android.content.Context
import android.content.SharedPreferences
import com.lc.net.model.UserInfoData

/**
 * What the app keeps between launches, in SharedPreferences: the logged-in user, flags and the
 * pending Google Play purchase; and the addresses of the app info.
 */
object BaseMsg {
    private const val SP_NAME = "lc_base_msg"
    private const val USER_TOKEN = "user_token"
    private const val USER_PWD = "user_pwd"
    private const val USER_EMAIL = "user_email"
    private const val USER_UUID = "user_uuid"
    private const val USER_INVITE = "user_invite_code"
    private const val USER_EXPIRE = "user_expire_time"
    private val GOOGLE_KEYS = arrayOf("google_orderid", "google_purchaseId", "google_purchaseToken")
    private const val THREE_DAYS = 3 * 24 * 60 * 60 * 1000L

    private fun sp(context: Context): SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    private fun sp(): SharedPreferences = sp(AppContextUtils.getContext())

    fun getString(context: Context, key: String, def: String): String = sp(context).getString(key, def) ?: def

    fun putString(context: Context, key: String, value: String?) = sp(context).edit().putString(key, value).apply()

    fun getInt(context: Context, key: String, def: Int): Int = sp(context).getInt(key, def)

    fun putInt(context: Context, key: String, value: Int) = sp(context).edit().putInt(key, value).apply()

    fun getBoolean(context: Context, key: String, def: Boolean): Boolean = sp(context).getBoolean(key, def)

    fun putBoolean(context: Context, key: String, value: Boolean) = sp(context).edit().putBoolean(key, value).apply()

    /** Stores the user a login or user-info reply gave; the password is stored by the caller. */
    fun putUserInfoDataSp(context: Context, data: UserInfoData?) {
        if (data == null) return
        sp(context).edit()
            .putString(USER_TOKEN, data.token)
            .putString(USER_EMAIL, data.email)
            .putString(USER_UUID, data.uuid)
            .putString(USER_INVITE, data.inviteCode)
            .putString(USER_EXPIRE, data.expireTime)
            .apply()
    }

    fun clearUserInfo(context: Context) {
        val editor = sp(context).edit()
        for (key in arrayOf(USER_TOKEN, USER_PWD, USER_EMAIL, USER_UUID, USER_INVITE, USER_EXPIRE, "isNewPayer", "uid")) {
            editor.remove(key)
        }
        editor.apply()
    }

    fun getUserToken(): String = sp().getString(USER_TOKEN, "") ?: ""

    fun getUserPwd(): String = sp().getString(USER_PWD, "") ?: ""

    fun getUserEmail(): String = sp().getString(USER_EMAIL, "") ?: ""

    val uuid: String get() = sp().getString(USER_UUID, "") ?: ""

    val inviteCode: String get() = sp().getString(USER_INVITE, "") ?: ""

    /** End of the membership, in seconds; 0 when no user was ever stored. */
    val userGoodsExpireTime: Long get() = sp().getString(USER_EXPIRE, "")?.toLongOrNull() ?: 0L

    /** A registered user (a guest has no email). */
    fun isLogin(): Boolean = getUserEmail().isNotEmpty()

    /** A member: the membership has not ended. */
    val isHuiyuanFlag: Boolean get() = userGoodsExpireTime * 1000 > System.currentTimeMillis()

    /** The membership ends, or ended, less than three days from now. */
    fun timeLessThanThree(): Boolean = userGoodsExpireTime * 1000 - System.currentTimeMillis() < THREE_DAYS

    /** 充值后回到应用时刷新用户 */
    var czFlag: Boolean
        get() = sp().getBoolean("cz_flag", false)
        set(value) = sp().edit().putBoolean("cz_flag", value).apply()

    val baseUrl: String get() = AppConfig.domain

    fun setBaseUrl(url: String) {
        AppConfig.domain = url
    }

    /** 购买页面 */
    val buy_adr: String get() = AppConfig.linkCNAppInfo?.goodsUrl ?: ""

    /** 服务条款 */
    val userProtocol: String get() = AppConfig.linkCNAppInfo?.buyUrl ?: ""

    /** 隐私条款 */
    val privacyProtocol: String get() = AppConfig.linkCNAppInfo?.privacyUrl ?: ""

    fun getGoogleString(key: String): String? = sp().getString(key, null)

    fun clearGooglePay() {
        val editor = sp().edit()
        GOOGLE_KEYS.forEach { editor.remove(it) }
        editor.apply()
    }
}
