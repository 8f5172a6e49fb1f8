package com.lc.net.http.library.use;

import android.content.Context;

import com.lc.net.R;
import com.lc.net.http.library.net.dialog.CustomProgressDialogUtils;
import com.lc.net.model.BaseResponseEntity;
import com.lc.net.utils.BaseMsg;
import com.lc.net.utils.CommonUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Subscribes to one API call. A reply whose success() holds goes to onSuccess, any other to
 * onFailing; an invalid-token reply first clears the stored session. Transport errors go to
 * onError. With showLoading a progress dialog stays up while the call runs.
 */
public abstract class BaseObserver<T extends BaseResponseEntity> implements Observer<T> {
    private final Context context;
    private final boolean showLoading;
    private CustomProgressDialogUtils progressDialogUtils;

    public BaseObserver(Context context, boolean showLoading) {
        this.context = context;
        this.showLoading = showLoading;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (showLoading && context != null) {
            progressDialogUtils = new CustomProgressDialogUtils();
            progressDialogUtils.showProgress(context);
        }
    }

    @Override
    public void onNext(T response) {
        if (response.success()) {
            onSuccess(response);
        } else {
            if (response.tokenInvalid() && context != null) {
                BaseMsg.INSTANCE.clearUserInfo(context);
            }
            onFailing(response);
        }
    }

    @Override
    public void onError(Throwable e) {
        dismiss();
        e.printStackTrace();
        if (context != null) {
            CommonUtils.INSTANCE.showToastSafely(context, R.string.toast_net_error);
        }
    }

    @Override
    public void onComplete() {
        dismiss();
    }

    public abstract void onSuccess(T response);

    public void onFailing(T response) {
        if (context != null) {
            CommonUtils.INSTANCE.showToastSafely(context, response.getMsg());
        }
    }

    private void dismiss() {
        if (progressDialogUtils != null) {
            progressDialogUtils.dismissProgress();
        }
    }
}
