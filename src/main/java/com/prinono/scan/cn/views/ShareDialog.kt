/*
 * Shows a full-width sheet at the bottom of the screen with four share targets in a four-column
 * grid. onCreate positions the window, builds shareList from mipmap icons and labels, and hands
 * the list to ShareAdapter. This dialog sets no per-item action itself.
 */
package com.prinono.scan.cn.views

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lc.net.model.ItemRegisterEntity
import com.lc.net.utils.CommonUtils
import com.prinono.scan.cn.R
import com.prinono.scan.cn.adapter.ShareAdapter

class ShareDialog(
    var context: Activity,
) : Dialog(context, R.style.LoadingDialogStyle) {

    private var recyclerView: RecyclerView? = null
    private var shareList = mutableListOf<ItemRegisterEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        //窗体居底部
        val window = window
        // Bottom gravity and a MATCH_PARENT width replace the natural-width sizing the other
        // dialogs use, so this one spans the screen along the bottom.
        window?.setGravity(Gravity.BOTTOM)
        //设置窗体填充充满
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Two labels come from string resources and two are fixed text, so only the first two
        // follow the app language.
        shareList.add(ItemRegisterEntity(R.mipmap.share_1, CommonUtils.getResourceString(context,R.string.sina_wb)))
        shareList.add(ItemRegisterEntity(R.mipmap.share_2, CommonUtils.getResourceString(context,R.string.weChat)))
        shareList.add(ItemRegisterEntity(R.mipmap.share_3, "Facebook"))
        shareList.add(ItemRegisterEntity(R.mipmap.share_4, "Twitter"))


        recyclerView = findViewById(R.id.recyclerView)
        val adapter = ShareAdapter(context, shareList)
        // Four columns hold all four entries in one row.
        recyclerView?.layoutManager = GridLayoutManager(context, 4)
        recyclerView?.adapter = adapter
        recyclerView?.setOnClickListener {  }
    }
}
