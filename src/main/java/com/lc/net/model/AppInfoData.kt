package com.lc.net.model

import java.io.Serializable

/**
 * Only ver has a default; privacyUrl and goodsUrl are the only nullable fields, all others must be
 * supplied.
 */
class AppInfoData (
    // android 最小支持的版本号
    var plat: String,
    // 后台最新的版本号
    var ver: String = "",
    // 版本更新显示的内容
    var msg: String,
    // app需要显示的通知
    var notice: String,
    // 通知详情跳转页面
    var noticeUrl: String,
    // app左侧侧滑栏用到的跳转页面
    var navUrl: String,
    // 最新的apk下载连接
    var downUrl: String,
    // app帮助页面的跳转连接
    var helpUrl: String,
    // 帮助页面客服的邮箱类型
    var email: String,
    // app首页 流量页面 跳转到价格列表页面的跳转链接
    var googdsUrl: String,
    // 购买页面跳转到服务条款页面的链接
    var buyUrl: String,
    // 设置页面跳转到订单记录页面的链接
    var orderRecordUrl: String,
    // 注册页面的隐私条款链接
    var privacyUrl: String?,
    // 购买页面
    var goodsUrl: String?,
    var banners: String,
    // app 首页右上角的帮助
    var guideUrl: String
) : Serializable
