// Stand-in for the BannerViewPager library's DrawableIndicator: a row of dots drawn with one
// drawable for the other pages and one for the current page.
package com.zhpan.bannerview.indicator;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zhpan.indicator.base.IIndicator;

public class DrawableIndicator extends LinearLayout implements IIndicator {
    private int gap;
    private int normalWidth, normalHeight, checkedWidth, checkedHeight;
    private int normalRes, checkedRes;
    private int current;

    public DrawableIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public DrawableIndicator setIndicatorGap(int gap) {
        this.gap = gap;
        refresh();
        return this;
    }

    public DrawableIndicator setIndicatorSize(int normalWidth, int normalHeight, int checkedWidth, int checkedHeight) {
        this.normalWidth = normalWidth;
        this.normalHeight = normalHeight;
        this.checkedWidth = checkedWidth;
        this.checkedHeight = checkedHeight;
        refresh();
        return this;
    }

    public DrawableIndicator setIndicatorDrawable(int normalRes, int checkedRes) {
        this.normalRes = normalRes;
        this.checkedRes = checkedRes;
        refresh();
        return this;
    }

    @Override
    public void setPageSize(int size) {
        removeAllViews();
        for (int i = 0; i < size; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(dot, new LayoutParams(0, 0));
        }
        current = 0;
        refresh();
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView dot = (ImageView) getChildAt(i);
            boolean checked = i == current;
            int res = checked ? checkedRes : normalRes;
            if (res != 0) {
                dot.setImageResource(res);
            }
            LayoutParams lp = (LayoutParams) dot.getLayoutParams();
            lp.width = checked ? checkedWidth : normalWidth;
            lp.height = checked ? checkedHeight : normalHeight;
            lp.setMargins(i == 0 ? 0 : gap, 0, 0, 0);
            dot.setLayoutParams(lp);
        }
    }
}
