/*
 * Feeds a ViewPager with intro pages built from SplashData: each page shows an image and Chinese
 * text, shows the English text only in the Chinese locale, and adds an exit link into
 * GuideActivity on the last page. Pages are inflated fresh in instantiateItem and returned as
 * their own key. isViewFromObject compares against that key, and destroyItem removes it.
 */
package com.prinono.scan.cn.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.lc.net.model.SplashData
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.activity.GuideActivity
import com.prinono.scan.cn.utils.LanguageUtils

class Splash2Adapter(val context: Context, val splashList: List<SplashData>) : PagerAdapter() {

    override fun getCount(): Int {
        return splashList.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pageView = View.inflate(context, R.layout.item_splash_2, null)
        val data = splashList[position]
        CommonUtils.imageLoad(pageView.findViewById<ImageView>(R.id.iv), data.icon)
        pageView.findViewById<TextView>(R.id.tv_zh).text = data.textZh
        // The English line is filled only when currentZhOrEn reports "zh"; otherwise it is hidden.
        if ("zh"==LanguageUtils.currentZhOrEn()){
            pageView.findViewById<TextView>(R.id.tv_en).text = data.textEn
        }else{
            pageView.findViewById<TextView>(R.id.tv_en).visibility=View.GONE
        }
        // Only the final page shows the link; earlier pages keep the layout's default visibility
        // for it.
        if (position==splashList.size-1){
            pageView.findViewById<TextView>(R.id.text).visibility=View.VISIBLE
            pageView.findViewById<TextView>(R.id.text).setOnClickListener {
                GuideActivity.goIntent(context, "exit")
            }
        }
        container.addView(pageView)
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

}
