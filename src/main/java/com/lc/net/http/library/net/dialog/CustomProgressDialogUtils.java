package com.lc.net.http.library.net.dialog;

import android.content.Context;

import com.prinono.scan.cn.views.LoadingDialog;

/**
 * Shows the app's loading dialog while a request or a page loads.
 */
public class CustomProgressDialogUtils {
    private LoadingDialog dialog;

    public void showProgress(Context context) {
        dialog = new LoadingDialog(context);
        dialog.show();
    }

    public void dismissProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
