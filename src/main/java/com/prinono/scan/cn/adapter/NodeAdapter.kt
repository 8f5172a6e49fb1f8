/*
 * Shows the selectable server lines in a list for LinesActivity and lets a member pick one. The
 * activity hands over the list through initData, and each bind fills a row with the region flag,
 * name, ping and a connected marker. Picking a row stores the line in AppConfig.tempChangeNode and
 * closes the activity, so the choice travels back through that shared field. bindData also reads
 * that field to mark the current line, and non-members get a register dialog instead of a
 * selection.
 */
package com.prinono.scan.cn.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lc.net.model.Lines
import com.lc.net.utils.AppConfig
import com.lc.net.utils.BaseMsg
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.libs.Util
import com.prinono.scan.cn.ui.activity.LinesActivity
import com.prinono.scan.cn.views.GoCzRegisterDialog

class NodeAdapter(val context: LinesActivity, ) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until initData runs, and getItemCount then reports zero rows.
     */
    private var nodeList: List<Lines>? = null

    /**
     * Only swaps the reference, so the caller must notify the adapter before the rows redraw.
     */
    fun initData(data: List<Lines>?) {
        this.nodeList = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return NodeHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.node_recycle, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < 0) {
            return
        }
        // getOrNull yields null past the end, and bindData copes with a null line through its safe
        // calls.
        val node = nodeList?.getOrNull(position)
        val nodeHolder = holder as NodeHolder
        // The listener is set on every bind, so a recycled holder always acts on the line it
        // currently shows.
        nodeHolder.nodeLayout.setOnClickListener {
            // Dialog mode "1" goes to users who are not logged in and "2" to logged-in users
            // without membership; neither case changes the selection.
            if (!BaseMsg.isHuiyuanFlag) {
                if (!BaseMsg.isLogin()) {
                    GoCzRegisterDialog(context, "1").show()
                } else {
                    GoCzRegisterDialog(context, "2").show()
                }
                return@setOnClickListener
            }
            AppConfig.tempChangeNode = node
            context.finish()
        }
        nodeHolder.bindData(node)

    }


    override fun getItemCount(): Int {
        return nodeList?.size ?: 0
    }

    inner class NodeHolder(item: View) : RecyclerView.ViewHolder(item) {
        var region: ImageView = item.findViewById(R.id.img_region)
        var regionBg: TextView = item.findViewById(R.id.region_bg)
        val countryName: TextView = item.findViewById(R.id.country_name)
        val choose: ImageView = item.findViewById(R.id.img_checked)
        val tvChecked: TextView = item.findViewById(R.id.tv_checked)
        val nodeLayout: RelativeLayout = item.findViewById(R.id.node_info)
        val ip: TextView = item.findViewById(R.id.ip_info)


        fun bindData(node: Lines?) {
            // The region code doubles as a drawable name, and "do" is a Java keyword that cannot
            // be a resource name, so it maps to "doo"; this rewrites the line object itself.
            if (node?.region.equals("do")) {
                node?.region = "doo"
            }
            Glide.with(context).load(context.resources.getIdentifier(
                node?.region, "drawable", context.packageName)).into(region)
            countryName.text = node?.name


            // A row counts as the current line when the hash of six fields (ip, port, name,
            // encryptMode, protocol, passwd), joined with colons, matches the same hash for
            // tempChangeNode; null fields become the text "null" in both strings.
            if (Util.getMd5("${AppConfig.tempChangeNode?.ip}:${AppConfig.tempChangeNode?.port}:${AppConfig.tempChangeNode?.name}:${AppConfig.tempChangeNode?.encryptMode}:${AppConfig.tempChangeNode?.protocol}:${AppConfig.tempChangeNode?.passwd}")
                == Util.getMd5("${node?.ip}:${node?.port}:${node?.name}:${node?.encryptMode}:${node?.protocol}:${node?.passwd}")
            ) { //选中线路的md5如果返回的线路列表中其中一条和其中一项相等就设置为选中框

                Glide.with(context).load(
                    context.resources.getIdentifier(
                        "signal_1", "drawable", context.packageName
                    )
                ).into(choose)
                tvChecked.text = CommonUtils.getResourceString(context, R.string.connected)
                region.background = context.resources.getDrawable(R.drawable.shape_circle_gray)
                regionBg.visibility = View.VISIBLE
            } else {
                Glide.with(context).load(
                    context.resources.getIdentifier(
                        "signal_2", "drawable", context.packageName
                    )
                ).into(choose)
                tvChecked.text = CommonUtils.getResourceString(context, R.string.unconnected)
                region.background = null
                regionBg.visibility = View.GONE
            }

            // The literal text "null" marks a failed speed test and is drawn red, while a real
            // null pingTime still shows "--ms" but in the color_ff26e3bc colour.
            if (node?.pingTime == "null") { //测速异常
                ip.text = "--ms"
                ip.setTextColor(context.resources.getColor(R.color.color_FFFF0000))
            } else { //测试正常
                ip.text = node?.pingTime ?: "--ms"
                ip.setTextColor(
                    context.resources.getColor(
                        R.color.color_ff26e3bc
                    )
                )
            }
        }
    }
}
