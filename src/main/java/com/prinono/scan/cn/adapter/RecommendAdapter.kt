/*
 * Lists recommendation sections, each a title over a nested four-column grid whose cells come from
 * ItemRecommendAdapter, fed with that section's list. The outer list is fixed by the constructor,
 * and each bind rebuilds the inner grid's layout manager and adapter for the section at that
 * position.
 */
package com.prinono.scan.cn.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lc.net.model.TheUrlInfoList
import com.lc.net.utils.DimensUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.views.LinearDividerDecoration

import java.util.ArrayList

class RecommendAdapter(val context: Context?, var theUrlInfoLists: ArrayList<TheUrlInfoList>) : RecyclerView.Adapter<RecommendAdapter.RecommendHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendHolder {
        return RecommendHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recommend, parent, false))
    }

    override fun onBindViewHolder(holder: RecommendHolder, position: Int) {
        if (position < 0) {
            return
        }
        val urlInfoList = theUrlInfoLists[position]
        holder.name_txt.text = urlInfoList.title
        // A new divider decoration is added each time the holder is bound, and a new grid adapter
        // replaces whatever the recycled grid showed before.
        holder.item_list.apply {
            addItemDecoration(LinearDividerDecoration(LinearLayoutManager.VERTICAL, ContextCompat.getColor(context, R.color.bg_color), DimensUtils.dp2Px(context, 0)))
            layoutManager = GridLayoutManager(context, 4)
            adapter = ItemRecommendAdapter(context, urlInfoList.list)
        }
    }

    /**
     * Counts sections, not the links inside them.
     */
    override fun getItemCount(): Int {
        return theUrlInfoLists.size
    }

    inner class RecommendHolder(item: View) : RecyclerView.ViewHolder(item) {
        var name_txt = item.findViewById<TextView>(R.id.name_txt)
        var item_list = item.findViewById<RecyclerView>(R.id.item_list)
    }
}
