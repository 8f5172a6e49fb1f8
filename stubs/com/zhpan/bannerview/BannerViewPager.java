// Stand-in for the BannerViewPager library: an androidx ViewPager with an indicator view laid over
// its bottom edge, and an optional auto-advance on the main looper.
package com.zhpan.bannerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zhpan.bannerview.holder.HolderCreator;
import com.zhpan.bannerview.holder.ViewHolder;
import com.zhpan.bannerview.utils.BannerUtils;
import com.zhpan.indicator.base.IIndicator;

import java.util.ArrayList;
import java.util.List;

public class BannerViewPager<T, VH extends ViewHolder<T>> extends FrameLayout {
    /** The setIndicatorGravity value that puts the indicator at the end; anything else centres it. */
    private static final int INDICATOR_GRAVITY_END = 4;

    private static final long LOOP_INTERVAL_MS = 3000;

    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    private final ViewPager viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<T> data = new ArrayList<>();
    private HolderCreator<VH> holderCreator;
    private OnPageClickListener onPageClickListener;
    private IIndicator indicator;
    private int indicatorGravity;
    private int indicatorVisibility = VISIBLE;
    private boolean looping;

    private final Runnable loopTask = new Runnable() {
        @Override
        public void run() {
            if (!looping) {
                return;
            }
            if (data.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % data.size());
            }
            handler.postDelayed(this, LOOP_INTERVAL_MS);
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (indicator != null) {
                    indicator.onPageSelected(position);
                }
            }
        });
    }

    /** Kept for the library's built-in indicator; a view given to setIndicatorView keeps its own gap. */
    public BannerViewPager<T, VH> setIndicatorSliderGap(int gap) {
        return this;
    }

    /** The app asks for square corners only. */
    public BannerViewPager<T, VH> setRoundCorner(int radius) {
        // The radius is ignored here, unlike the library, which rounds the banner's corners.
        return this;
    }

    public BannerViewPager<T, VH> setOnPageClickListener(OnPageClickListener listener) {
        onPageClickListener = listener;
        return this;
    }

    public BannerViewPager<T, VH> setHolderCreator(HolderCreator<VH> creator) {
        holderCreator = creator;
        return this;
    }

    /** The indicator must be a View. */
    public BannerViewPager<T, VH> setIndicatorView(IIndicator indicatorView) {
        if (indicator != null) {
            removeView((View) indicator);
        }
        indicator = indicatorView;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = BannerUtils.dp2px(10f);
        lp.setMargins(margin, margin, margin, margin);
        addView((View) indicator, lp);
        applyIndicatorLayout();
        indicator.setPageSize(data.size());
        indicator.onPageSelected(viewPager.getCurrentItem());
        return this;
    }

    /** Only the normal (0) slide mode exists here. */
    public BannerViewPager<T, VH> setIndicatorSlideMode(int mode) {
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorGravity(int gravity) {
        indicatorGravity = gravity;
        applyIndicatorLayout();
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorVisibility(int visibility) {
        indicatorVisibility = visibility;
        applyIndicatorLayout();
        return this;
    }

    public void create(List<T> list) {
        data.clear();
        data.addAll(list);
        viewPager.setAdapter(new BannerAdapter());
        if (indicator != null) {
            indicator.setPageSize(data.size());
            indicator.onPageSelected(0);
        }
    }

    public void startLoop() {
        looping = true;
        handler.removeCallbacks(loopTask);
        handler.postDelayed(loopTask, LOOP_INTERVAL_MS);
    }

    public void stopLoop() {
        looping = false;
        handler.removeCallbacks(loopTask);
    }

    private void applyIndicatorLayout() {
        if (indicator == null) {
            return;
        }
        View view = (View) indicator;
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | (indicatorGravity == INDICATOR_GRAVITY_END ? Gravity.END : Gravity.CENTER_HORIZONTAL);
        view.setLayoutParams(lp);
        view.setVisibility(indicatorVisibility);
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            VH holder = holderCreator.createViewHolder();
            View page = holder.createView(container, getContext(), position);
            holder.onBind(getContext(), data.get(position), position, data.size());
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPageClickListener != null) {
                        onPageClickListener.onPageClick(position);
                    }
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
