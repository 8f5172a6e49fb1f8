/*
 * Draws solid dividers between the items of a linear RecyclerView. getItemOffsets reserves a gap
 * after each item, and onDraw fills those same gaps with a single paint color. The orientation,
 * color, thickness in pixels, and whether the last vertical item gets a divider are all fixed at
 * construction. Both callbacks read the adapter's item count, so an adapter must be attached.
 */
package com.prinono.scan.cn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lc.net.utils.DimensUtils;

public class LinearDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Compared only with LinearLayoutManager.VERTICAL. Any other value is handled as horizontal.
     */
    private int mOrientation;

    /**
     * Thickness in pixels. It is the bottom gap in vertical lists and the right gap in horizontal
     * ones.
     */
    private int mDividerHeight;

    private int mDividerColor;

    private Paint mPaint;

    /**
     * Only read for vertical lists. Horizontal lists always get a divider after the last item.
     */
    private boolean displayLastItemDivider;

    /**
     * Defaults to light grey and one dp converted to pixels, with a divider after the last item.
     */
    public LinearDividerDecoration(Context context,int orientation){
        this(orientation,0xFFF6F6F6,DimensUtils.dp2Px(context,1));
    }

    public LinearDividerDecoration(int orientation,int dividerColor,int dividerHeight){
        this(orientation,dividerColor,dividerHeight,true);
    }

    public LinearDividerDecoration(int orientation,int dividerColor,int dividerHeight,boolean displayLastItemDivider){
        mOrientation = orientation;
        mDividerHeight = dividerHeight;
        mDividerColor = dividerColor;
        this.displayLastItemDivider = displayLastItemDivider;
        // One anti-aliased paint is built here and reused for every rectangle drawn.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mDividerColor);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemCount = parent.getAdapter().getItemCount();
        int viewLayoutPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

        if(mOrientation == LinearLayoutManager.VERTICAL) {
            if (displayLastItemDivider){
                outRect.set(0, 0, 0, mDividerHeight);
            }else {
                // With the last divider off, the last item's outRect is left untouched, so it gets
                // no gap. For example, with 5 items, positions 0 to 3 get a bottom gap and
                // position 4 gets none.
                if ((itemCount - 1) != viewLayoutPosition){
                    outRect.set(0, 0, 0, mDividerHeight);
                }
            }
        } else {
            outRect.set(0, 0, mDividerHeight, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // onDraw runs before the children are drawn, so the bars only show in the gaps reserved as
        // offsets.
        c.save();
        int bottom;
        int right;
        int left;
        int top;
        //通过getChildCount()获得每一个Item,并画矩形，然后填充颜色
        final int childCount = parent.getChildCount();
        // Paints the gaps getItemOffsets reserves: a full-width bar under each child of a vertical
        // list (none under the last item when its divider is off), a full-height bar right of each
        // child of a horizontal one.
        final int itemCount = parent.getAdapter().getItemCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                if (!displayLastItemDivider && ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewLayoutPosition() == itemCount - 1) {
                    continue;
                }
                left = 0;
                // For example, a child ending at y = 100 with a 2 px divider gets a bar from y 100
                // to 102 across the list's full width.
                top = child.getBottom();
                right = parent.getWidth();
                bottom = top + mDividerHeight;
            } else {
                left = child.getRight();
                top = 0;
                right = left + mDividerHeight;
                bottom = parent.getHeight();
            }

            c.drawRect(left, top, right, bottom, mPaint);

        }
        c.restore();
    }
}
