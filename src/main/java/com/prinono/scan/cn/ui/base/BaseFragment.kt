package com.prinono.scan.cn.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Base of the MVP tabs: inflates the layout, creates the presenter with this tab as its view, then
 * runs initView and initData.
 */
abstract class BaseFragment<V, P : BasePresenter<V>> : Fragment() {
    protected lateinit var mPresenter: P

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(provideContentViewId(), container, false)
        mPresenter = createPresenter()
        mPresenter.attachView(this as V)
        initView(rootView)
        initData()
        return rootView
    }

    protected abstract fun createPresenter(): P

    protected abstract fun provideContentViewId(): Int

    open fun initView(rootView: View?) {}

    open fun initData() {}
}
