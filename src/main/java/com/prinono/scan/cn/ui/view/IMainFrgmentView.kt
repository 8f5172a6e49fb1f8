/*
 * Exposes the main fragment's widgets to a presenter: an optional LcWebSocketClient, a text line,
 * the main_gif image, and a notice row with its name label. It also exposes a non-null banner
 * pager, which binds BannerInfo items to SlideImageViewHolder, and its container banner_linear.
 */
package com.prinono.scan.cn.ui.view

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lc.net.model.BannerInfo
import com.prinono.scan.cn.holder.SlideImageViewHolder
import com.prinono.scan.cn.im.LcWebSocketClient
import com.zhpan.bannerview.BannerViewPager

interface IMainFrgmentView {

    fun client(): LcWebSocketClient?

    fun line_txt(): TextView?

    fun main_gif(): ImageView?

    fun notice_linear(): LinearLayout?

    fun notice_name(): TextView?

    fun banner_live(): BannerViewPager<BannerInfo, SlideImageViewHolder>

    fun banner_linear(): RelativeLayout?
}
