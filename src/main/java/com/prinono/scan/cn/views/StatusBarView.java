/*
 * A plain view with no drawing or sizing of its own. Both constructors only forward to View.
 */
package com.prinono.scan.cn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StatusBarView extends View {
    public StatusBarView(Context context, AttributeSet attrs){
        super(context,attrs);
    }
    public StatusBarView(Context context) {
        super(context);
    }
}
