package com.prinono.scan.cn.ui.base;

/**
 * Base of the presenters: a presenter is made by its screen, which then attaches itself as the
 * presenter's view.
 */
public class BasePresenter<V> {
    private V view;

    public BasePresenter(BaseActivity<?, ?> context) {
    }

    public void attachView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }
}
