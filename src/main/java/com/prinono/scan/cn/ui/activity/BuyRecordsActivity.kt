/*
 * Shows the order records list using BaseActivity's view–presenter setup. initView looks up the
 * title bar, refresh layout, empty-state label and RecyclerView. initData wires the back button
 * and hands loading to BuyRecordsPresenter. The presenter reaches those views through the
 * IBuyRecordsView getters.
 */
package com.prinono.scan.cn.ui.activity

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.presenter.BuyRecordsPresenter
import com.prinono.scan.cn.ui.view.IBuyRecordsView
import com.prinono.scan.cn.views.CustomTitleView
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * 订单页
 */

class BuyRecordsActivity : BaseActivity<IBuyRecordsView, BuyRecordsPresenter>(),
    IBuyRecordsView {


    /**
     * Kept nullable; the getters below return whatever initView stored, or null before it runs.
     */
    private var video_list: RecyclerView?=null
    private var refresh_layout: SmartRefreshLayout?=null
    private var lblNodata: TextView?=null
    private var title_view: CustomTitleView?=null

    override fun initView() {
        super.initView()
        title_view =findViewById(R.id.title_view)
        title_view?.setBackPic(R.mipmap.ic_back_black)

        refresh_layout =findViewById(R.id.refresh_layout)
        lblNodata =findViewById(R.id.lblNodata)
        video_list =findViewById(R.id.video_list)
    }

    override fun initData() {
        super.initData()


        title_view?.setBackListener {
            finish()
        }

        // The first load is started before the refresh listeners are set; those listeners only
        // react to later gestures.
        mPresenter.initData()
        refresh_layout?.apply {
            setOnRefreshListener {
                // Pull-to-refresh and load-more both go through orderList, differing only in the
                // boolean: true for refresh, false for load-more.
                mPresenter.orderList(true)
            }
            setOnLoadMoreListener {
                mPresenter.orderList(false)
            }
        }
    }

    override fun provideContentViewId(): Int {
        return R.layout.activity_buy_records
    }

    override fun createPresenter(): BuyRecordsPresenter {
        // The activity passes itself as the IBuyRecordsView the presenter will update.
        return BuyRecordsPresenter(this)
    }

    override fun video_list(): RecyclerView? {
        return video_list
    }

    override fun refresh_layout(): SmartRefreshLayout? {
        return refresh_layout
    }

    override fun lblNodata(): TextView? {
        return lblNodata
    }

}
