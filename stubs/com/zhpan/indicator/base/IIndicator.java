// Stand-in for the indicator library's interface. Implementations are Views; BannerViewPager adds
// them over the pages.
package com.zhpan.indicator.base;

public interface IIndicator {
    void setPageSize(int size);

    void onPageSelected(int position);
}
