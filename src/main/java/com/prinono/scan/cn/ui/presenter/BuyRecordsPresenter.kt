/*
 * Drives a paged list of purchase records. initData attaches an adapter to the view's list and
 * then loads the first page. orderList fetches pages from BusinessService using the stored user
 * token, observes them on the main thread and ties them to the activity lifecycle. Results go into
 * orderInfos, which is the list the adapter renders, so every clear or add is followed by
 * notifyDataSetChanged. The offset field carries paging state between calls, and each response
 * decides whether the refresh layout keeps offering load-more.
 */
package com.prinono.scan.cn.ui.presenter

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.lc.net.http.api.BusinessService
import com.lc.net.http.library.use.BaseObserver
import com.lc.net.model.OrderBean
import com.lc.net.model.OrderEntity
import com.lc.net.utils.BaseMsg
import com.prinono.scan.cn.adapter.BuyRecordsAdapter
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BasePresenter
import com.prinono.scan.cn.ui.view.IBuyRecordsView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BuyRecordsPresenter(context: BaseActivity<*, *>) : BasePresenter<IBuyRecordsView>(context) {

    var context: BaseActivity<*, *>
    private var buyRecordsAdapter: BuyRecordsAdapter? = null
    /**
     * The adapter holds this same list by reference, so replacing the list instead of changing it
     * in place would leave the adapter showing stale rows.
     */
    private var orderInfos: ArrayList<OrderBean.OrderInfo> = ArrayList()
    /**
     * This is the offset of the next page request; it is reset to 0 on refresh and advanced by the
     * server-reported limit after each successful response.
     */
    private var offset = 0

    init {
        this.context = context
    }

    fun initData() {
        buyRecordsAdapter = BuyRecordsAdapter(context, orderInfos)
        view.video_list()?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = buyRecordsAdapter
        }
        //初始化调用接口
        orderList(true)
    }


    /**
     * When isRefresh is true, loading restarts at offset 0 and replaces the list; when it is
     * false, the next page is appended. For example, a refresh that returns 20 items enables
     * load-more, and a later page that returns 7 items ends paging with no more data.
     */
    fun orderList(isRefresh: Boolean) {
        if (isRefresh){
            offset=0
        }
        var call = BusinessService.getInstance().orderList(offset, BaseMsg.getUserToken());
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(context.bindToLifecycle())
            .subscribe(object : BaseObserver<OrderEntity>(context, true) {
                override fun onSuccess(response: OrderEntity) {
                    val items = response.data.items
                    var loadMore = false;
                    if (items != null && items.size > 0) {
                        if (isRefresh) {
                            view.video_list()?.visibility = View.VISIBLE
                            view.lblNodata()?.visibility = View.GONE
                            orderInfos.clear()
                        }
                        orderInfos.addAll(items)
                        buyRecordsAdapter?.notifyDataSetChanged()
                        // Exactly 20 items counts as a full page that may have more after it;
                        // fewer items, or an empty page, stops paging.
                        loadMore = items.size == 20
                    } else {
                        if (isRefresh) {
                            view.lblNodata()?.visibility = View.VISIBLE
                            view.video_list()?.visibility = View.GONE
                        }
                    }
                    // This runs even when the page came back empty, so offset grows by limit
                    // whatever number of items arrived.
                    offset += response.data.limit
                    view?.refresh_layout()?.apply {
                        if (loadMore) {
                            if (isRefresh){
                                finishRefresh(true)
                                setEnableLoadMore(true)
                            }
                            else{
                                finishLoadMore(true)
                            }
                        } else {
                            if (isRefresh){
                                finishRefreshWithNoMoreData()
                                setEnableLoadMore(false)
                            }
                            else{
                                finishLoadMoreWithNoMoreData()
                            }
                        }
                    }

                }

                // Offset is not advanced here, so a later load-more asks for the same page again;
                // a failed refresh turns load-more off entirely.
                override fun onFailing(response: OrderEntity) {
                    super.onFailing(response)
                    view?.refresh_layout()?.apply {
                        if (isRefresh) {
                            finishRefreshWithNoMoreData()
                            setEnableLoadMore(false)
                        } else {
                            finishLoadMore(false)
                        }
                    }
                }

            })

    }
}
