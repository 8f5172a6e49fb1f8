/*
 * Shows recommended links as rows from item_recommend_list, each with a name and a logo loaded
 * from imgId. Tapping a row opens the row's urlPath in whatever app handles it. The rows come from
 * theUrlInfos by position. Changes to that list need a notify call from the caller.
 */
package com.prinono.scan.cn.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lc.net.model.TheUrlInfo
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R

class ItemRecommendAdapter(
        val context: Context?,
        var theUrlInfos: List<TheUrlInfo>
) : RecyclerView.Adapter<ItemRecommendAdapter.RecommendHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_recommend_list, parent, false)
        return RecommendHolder(itemView)
    }



    override fun getItemCount(): Int {
        return theUrlInfos.size
    }

    override fun onBindViewHolder(holder: RecommendHolder, position: Int) {
        if(position>=0){
            var theUrlInfo = theUrlInfos[position]
            holder.item_name?.text = theUrlInfo.urlName
            CommonUtils.imageLoad(holder.logo_img,theUrlInfo.imgId)
            // A new listener is set on every bind and replaces the one left by the row this holder
            // showed before. The listener captures this row's theUrlInfo, so a recycled row opens
            // its current link.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Uri.parse does not check the string, so whatever urlPath holds is handed to
                    // the system as an ACTION_VIEW target.
                    var uri = Uri .parse(theUrlInfo.urlPath);
                    var intent =  Intent(Intent.ACTION_VIEW, uri);
                    // With a null context the tap does nothing.
                    context?.startActivity(intent)
                }
            })
        }

    }

    inner class RecommendHolder(item: View) : RecyclerView.ViewHolder(item) {
        var item_name: TextView? = item.findViewById(R.id.item_name)
        var logo_img = item.findViewById<ImageView>(R.id.logo_img)
    }
}
