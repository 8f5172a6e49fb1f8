/*
 * Supplies a presenter with the purchase records screen's pull-to-refresh layout, list and
 * empty-state label, each of which may be null.
 */
package com.prinono.scan.cn.ui.view

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.scwang.smart.refresh.layout.SmartRefreshLayout

interface IBuyRecordsView {

    fun refresh_layout(): SmartRefreshLayout?

    fun video_list(): RecyclerView?

    fun lblNodata(): TextView?
}
