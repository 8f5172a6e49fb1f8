package com.prinono.scan.cn.ui.base

import android.os.Bundle
import com.lc.net.utils.AppContextUtils
import com.prinono.scan.cn.utils.StatusBarUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * Base of the MVP screens: creates the presenter and attaches this screen as its view, sets the
 * layout, then runs initView and initData. Requests can be bound to its lifecycle.
 */
abstract class BaseActivity<V, P : BasePresenter<V>> : RxAppCompatActivity() {
    protected lateinit var mPresenter: P

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPresenter = createPresenter()
        mPresenter.attachView(this as V)
        setContentView(provideContentViewId())
        initView()
        initData()
    }

    protected abstract fun createPresenter(): P

    protected abstract fun provideContentViewId(): Int

    open fun initView() {}

    open fun initData() {}

    /** color is a colour resource; dark asks for dark status-bar text and icons. */
    fun setStatusBar(color: Int, dark: Boolean) {
        StatusBarUtil.setColor(this, AppContextUtils.getColor(color), 0)
        StatusBarUtil.changeStatusBarTextImgColor(this, dark)
    }
}
