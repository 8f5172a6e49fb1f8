/*
 * Shows a popup window built with the base popup library, whose content comes from the alert
 * layout and is set during construction.
 */
package com.prinono.scan.cn.views;

import android.content.Context;
import android.view.View;

import com.prinono.scan.cn.R;

import razerdp.basepopup.BasePopupWindow;

public class AlertView extends BasePopupWindow {

    public AlertView(Context context) {
        super(context);
        setContentView(onCreateContentView());
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.alert_layout);
    }

}
