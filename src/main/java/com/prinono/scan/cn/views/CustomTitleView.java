/*
 * Builds a title bar by inflating a fixed layout into this RelativeLayout, caching its child
 * views, and styling the title from XML attributes. Callers then change the title, pictures, texts
 * and listeners through the setters. The listener setters, setRightPic and setBackTxtVisible also
 * make their area visible. All setters use views found in init, which the only constructor runs.
 */
package com.prinono.scan.cn.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinono.scan.cn.R;

public class CustomTitleView extends RelativeLayout {
    private ImageView iv_back;
    private ImageView iv_right;
    private RelativeLayout rl_back;
    private TextView tv_custom_title;
    private RelativeLayout rl_custom_title;
    private RelativeLayout rl_right;
    private TextView tv_right;
    private TextView tv_back;
    private TextView tv_finish;


    public CustomTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Inflating with this view as the root attaches the layout's children to it directly. Every id
     * looked up below must exist in that layout, because the setters use these fields without a
     * null check.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_custom_title, this);
        rl_back = findViewById(R.id.rl_back);
        tv_custom_title = findViewById(R.id.tv_custom_title);
        rl_custom_title = findViewById(R.id.rl_custom_title);
        rl_right = findViewById(R.id.rl_right);
        iv_right = findViewById(R.id.iv_right);
        iv_back = findViewById(R.id.iv_back);
        tv_right = findViewById(R.id.tv_right);
        tv_back = findViewById(R.id.tv_back);
        tv_finish = findViewById(R.id.tv_finish);
        // A missing attribute falls back to black text, the font_title dimension or a white
        // background. A missing title leaves the text null, which a TextView shows as empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTitleView);
        String title = typedArray.getString(R.styleable.CustomTitleView_ctvTitle);
        int titleColor = typedArray.getColor(R.styleable.CustomTitleView_ctvTitleColor, getResources().getColor(R.color.black));
        float titleSize = typedArray.getDimension(R.styleable.CustomTitleView_ctvTitleSize, getResources().getDimension(R.dimen.font_title));
        int customBackColor = typedArray.getColor(R.styleable.CustomTitleView_ctvBackground, getResources().getColor(R.color.white));
        tv_custom_title.setText(title);
        tv_custom_title.setTextColor(titleColor);
        // getDimension already returns pixels, so the size is set in px units so that it is not
        // scaled a second time as sp.
        tv_custom_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        rl_custom_title.setBackgroundColor(customBackColor);
        // Recycling after the last read returns the array to the system. It must not be read after
        // this point.
        typedArray.recycle();
    }

    public void setTitle(String title) {
        tv_custom_title.setText(title);
    }
    public void setTitle(int resId) {
        tv_custom_title.setText(resId);
    }

    public void setRightPic(int rightPicId) {
        rl_right.setVisibility(VISIBLE);
        iv_right.setImageResource(rightPicId);
    }

    public void setBackPic(int backPicId) {
        iv_back.setImageResource(backPicId);
    }

    public void setLeftText(String leftText) {
        tv_back.setText(leftText);
    }

    public void setRightText(String rightText) {
        tv_right.setText(rightText);
    }

    /**
     * The size is in pixels, not the sp units that TextView uses by default.
     */
    public void setRightTextSize(float rightTextSize) {
        tv_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);
    }

    public void setRightColorText(int color) {
        tv_right.setTextColor(color);
    }

    public TextView getRightTextView() {
        return tv_right;
    }

    /**
     * Only the right icon gets this listener. setRightListener attaches to the whole right
     * container instead.
     */
    public void setMenuListener(OnClickListener onClickListener) {
        rl_right.setVisibility(VISIBLE);
        iv_right.setOnClickListener(onClickListener);
    }

    public void setBackListener(OnClickListener onClickListener) {
        rl_back.setVisibility(VISIBLE);
        rl_back.setOnClickListener(onClickListener);
    }
    public void setBackTxtVisible(){
        tv_back.setVisibility(VISIBLE);
    }

    public void setBackFinishListener(OnClickListener onClickListener) {
        tv_finish.setVisibility(VISIBLE);
        tv_finish.setOnClickListener(onClickListener);
    }

    public void setRightListener(OnClickListener onClickListener) {
        rl_right.setVisibility(VISIBLE);
        rl_right.setOnClickListener(onClickListener);
    }

    /**
     * Colors the inner title container, the same view that ctvBackground styles, not this view
     * itself.
     */
    @Override
    public void setBackgroundColor(int color) {
        rl_custom_title.setBackgroundColor(color);
    }

    /**
     * Unlike the other right-side methods, this can also hide the area. It takes VISIBLE,
     * INVISIBLE or GONE.
     */
    public void setRightVisibility(int visibility) {
        rl_right.setVisibility(visibility);
    }
}
