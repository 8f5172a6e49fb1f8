/*
 * Lists share targets as an icon and a caption, one row per ItemRegisterEntity, with images loaded
 * through CommonUtils.imageLoad.
 */
package com.prinono.scan.cn.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lc.net.model.ItemRegisterEntity
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R

class ShareAdapter(val context: Context?, var list: List<ItemRegisterEntity>) : RecyclerView.Adapter<ShareAdapter.ShareHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareHolder {
        return ShareHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_dialog_share, parent, false))
    }

    override fun onBindViewHolder(holder: ShareHolder, position: Int) {
        if (position < 0) {
            return
        }
        // Indexes the list directly, so position must stay below list.size as reported by
        // getItemCount.
        val model = list[position]
        CommonUtils.imageLoad(holder.iv, model.icon)
        holder.text?.text = model.text
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ShareHolder(item: View) : RecyclerView.ViewHolder(item) {
        var iv = item.findViewById<ImageView>(R.id.iv)
        /**
         * The caption id comes from the com.lc.net module's R class, not this app's; the safe call
         * in onBindViewHolder skips the text when findViewById finds no such view.
         */
        var text = item.findViewById<TextView>(com.lc.net.R.id.text)
    }
}
