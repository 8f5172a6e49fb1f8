/*
 * The ViewPager calls instantiateItem to build and add a page, and keeps the returned view as that
 * page's key object. isViewFromObject matches a view to that key by equality, and destroyItem
 * removes the same view from the container.
 */
package com.prinono.scan.cn.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.lc.net.model.ItemRegisterEntity
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R

/**
 * Guide pages, one image and one text each. Views are built per page and removed on destroy.
 */
class NewGuideAdapter(val context: Context, val list: List<ItemRegisterEntity>) : PagerAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The page is inflated without a parent; the addView below attaches it to the pager.
        val pageView = View.inflate(context, R.layout.item_new_guide, null)
        // The pager asks only for positions from 0 to getCount minus one, so the index stays
        // inside the list.
        val data = list[position]
        CommonUtils.imageLoad(pageView.findViewById<ImageView>(R.id.iv), data.icon)
        pageView.findViewById<TextView>(R.id.tv_zh).text = data.text
        container.addView(pageView)
        // The page view itself is the key object that isViewFromObject and destroyItem receive
        // back.
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
