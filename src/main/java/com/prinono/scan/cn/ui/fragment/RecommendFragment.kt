/*
 * Hosts a RecyclerView whose contents come from RecommendPresenter, which reaches the list through
 * the list_view getter. initView records that the view exists, and initData asks the presenter to
 * load. setUserVisibleHint tracks visibility and calls lazyLoad, which only clears the
 * view-created flag once both flags are true and otherwise does nothing.
 */
package com.prinono.scan.cn.ui.fragment

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.prinono.scan.cn.R
import com.prinono.scan.cn.ui.base.BaseActivity
import com.prinono.scan.cn.ui.base.BaseFragment
import com.prinono.scan.cn.ui.presenter.RecommendPresenter
import com.prinono.scan.cn.ui.view.IRecommendView

class RecommendFragment : BaseFragment<IRecommendView, RecommendPresenter>(), IRecommendView {

    override fun createPresenter(): RecommendPresenter {
        return RecommendPresenter(activity as BaseActivity<*, *>)
    }

    private var isViewCreated: Boolean = false
    private var isUIVisible: Boolean = false
    private var list_view: RecyclerView? = null

    override fun provideContentViewId(): Int {
        return R.layout.fragment_recommend
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // This can run before initView; lazyLoad then returns early, and initView does not call it
        // again.
        if (isVisibleToUser) {
            isUIVisible = true
            lazyLoad()
        } else {
            isUIVisible = false
        }
    }

    private fun lazyLoad() {
        // Both flags must be true. After the first pass isViewCreated is false, so every later
        // visibility change returns here.
        if (!isViewCreated || !isUIVisible) {
            return
        }
        isViewCreated = false
    }

    override fun initData() {
        super.initData()
        mPresenter.initData()
    }

    override fun initView(rootView: View?) {
        super.initView(rootView)
        isViewCreated = true
        rootView?.let {
            list_view = it.findViewById<RecyclerView>(R.id.list_view)
        }
    }

    /**
     * Returns null until initView has run, or if the layout has no view with this id.
     */
    override fun list_view(): RecyclerView? {
        return list_view
    }
}
