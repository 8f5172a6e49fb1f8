/*
 * The banner library calls createView to get the page view and then onBind with each item. The
 * image view is kept in a field so onBind can load into it, which means onBind only works after
 * createView has run on the same holder.
 */
package com.prinono.scan.cn.holder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.lc.net.model.BannerInfo
import com.prinono.scan.cn.utils.LanguageUtils
import com.zhpan.bannerview.holder.ViewHolder

/**
 * Banner page showing imgUrl in Chinese and imgUrlEn in any other language.
 */
class SlideImageViewHolder : ViewHolder<BannerInfo> {

    private lateinit var imageView: ImageView

    override fun createView(parent: ViewGroup, context: Context, position: Int): View {
        imageView = ImageView(context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // FIT_XY stretches the image to fill the page in both directions, so its aspect ratio is
        // not kept.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        return imageView
    }

    override fun onBind(context: Context, data: BannerInfo, position: Int, size: Int) {
        // Only the language code "zh" picks imgUrl; every other code picks imgUrlEn.
        val url = if ("zh" == LanguageUtils.currentZhOrEn()) data.imgUrl else data.imgUrlEn
        Glide.with(context).load(url).into(imageView)
    }
}
