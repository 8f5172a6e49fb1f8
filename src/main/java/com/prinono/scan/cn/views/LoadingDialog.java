/*
 * Shows a loading dialog styled by its own theme. The back key can cancel it, touches outside
 * cannot, and it dismisses itself once detached from its window.
 */
package com.prinono.scan.cn.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.prinono.scan.cn.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context, R.style.UpdateLoadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismiss();
    }
}
