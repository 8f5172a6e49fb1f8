/*
 * Shows ItemRegisterEntity rows, each with an icon and a text from item_dialog_register. Views are
 * found once per row in DialogRegisterHolder and filled on each bind from list[position].
 * Replacing list needs a notify call from the caller.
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

class DialogRegisterAdapter(
        val context: Context?,
        var list:List<ItemRegisterEntity>
) : RecyclerView.Adapter<DialogRegisterAdapter.DialogRegisterHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogRegisterHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog_register, parent, false)
        return DialogRegisterHolder(itemView)
    }



    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DialogRegisterHolder, position: Int) {
        if(position>=0){
            var entity = list[position]
            // Image loading is handed to CommonUtils with the entity's icon value.
            CommonUtils.imageLoad(holder.iv,entity.icon)
            holder.text?.text=entity.text
        }

    }

    inner class DialogRegisterHolder(item: View) : RecyclerView.ViewHolder(item) {
        /**
         * The id comes from the com.lc.net module's R, not this app's R, so item_dialog_register
         * must use that id for its text view.
         */
        var text: TextView? = item.findViewById(com.lc.net.R.id.text)
        var iv = item.findViewById<ImageView>(R.id.iv)
    }
}
