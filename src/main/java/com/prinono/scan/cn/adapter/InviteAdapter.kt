/*
 * Shows one text row from item_invite per string in list. Each row's text is the string with the
 * item_invite_text resource appended.
 */
package com.prinono.scan.cn.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R

class InviteAdapter(
        val context: Context?,
        var  list:List<String>
) : RecyclerView.Adapter<InviteAdapter.InviteHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_invite, parent, false)
        return InviteHolder(itemView)
    }



    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: InviteHolder, position: Int) {
        if(position>=0){
            var entity = list[position]
            // The two parts are joined with no separator. For example, entry "A" and resource text
            // "X" give "AX".
            holder.text?.text=entity+CommonUtils.getResourceString(context,R.string.item_invite_text)
        }

    }

    inner class InviteHolder(item: View) : RecyclerView.ViewHolder(item) {
        /**
         * Uses the com.lc.net module's text id, so item_invite must declare it under that id.
         */
        var text: TextView? = item.findViewById(com.lc.net.R.id.text)
    }
}
