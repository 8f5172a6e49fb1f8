/*
 * Shows purchase orders as rows of item_buy_records, one row per OrderInfo in items.
 * onCreateViewHolder inflates a row and caches its views in BuyRecordsHolder, and onBindViewHolder
 * fills them from items[position]. items is a public var that the adapter never watches. After the
 * list is replaced or changed, the caller must notify the adapter or the rows stay stale.
 */
package com.prinono.scan.cn.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lc.net.model.OrderBean
import com.lc.net.utils.CommonUtils
import com.lc.net.utils.DateUtils
import com.prinono.scan.cn.R

class BuyRecordsAdapter(
        val context: Context?,
        var  items:ArrayList<OrderBean.OrderInfo>
) : RecyclerView.Adapter<BuyRecordsAdapter.BuyRecordsHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyRecordsHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_buy_records, parent, false)
        return BuyRecordsHolder(itemView)
    }



    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BuyRecordsHolder, position: Int) {
        if(position>=0){
            var orderInfo = items[position]
            holder.money_txt?.text = orderInfo.payAmount
            // 1 支付宝, 2 微信, 3 PayPal, 4 Google
            holder.pay_type.text = when (orderInfo.payType) {
                1->CommonUtils.getResourceString(context,R.string.order_zfb_pay)
                2->CommonUtils.getResourceString(context,R.string.order_wx_pay)
                3->CommonUtils.getResourceString(context,R.string.mine_paypal_pay)
                4->CommonUtils.getResourceString(context,R.string.mine_google_pay)
                else -> "" }
            holder.currency_txt.text= orderInfo.currency
            holder.type_txt.text=orderInfo.goodsName
            holder.time_txt?.text= DateUtils .formatOrderTime(orderInfo.orderTime)
            // Only state 1 counts as paid, shown in color_8506ff. Every other value, unknown ones
            // included, shows as cancelled in color_555555.
            if(orderInfo.state==1){
                holder.status_txt?.text= CommonUtils.getResourceString(context,R.string.order_pay)
                // With a null context the colour becomes 0, which is fully transparent.
                holder.status_txt?.setTextColor(context?.resources?.getColor(R.color.color_8506ff)?:0)
            }else{
                holder.status_txt?.text=CommonUtils.getResourceString(context,R.string.order_cancel)
                holder.status_txt?.setTextColor(context?.resources?.getColor(R.color.color_555555)?:0)
            }
        }

    }

    /**
     * The views are looked up once per inflated row, so rebinding a recycled row does not search
     * the layout again.
     */
    inner class BuyRecordsHolder(item: View) : RecyclerView.ViewHolder(item) {
        var money_txt: TextView? = item.findViewById(R.id.money_txt)
        var type_txt = item.findViewById<TextView>(R.id.type_txt)
        var time_txt: TextView? = item.findViewById(R.id.time_txt)
        var status_txt: TextView? = item.findViewById(R.id.status_txt)
        var pay_type = item.findViewById<TextView>(R.id.pay_type)
        var currency_txt = item.findViewById<TextView>(R.id.currency_txt)
    }
}
