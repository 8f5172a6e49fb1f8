// Stand-in for Google Play billing. There is no store here: the app is always UNPAID, and every
// purchase attempt ends as cancelled by the user, with no purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    /** purchaseId and purchaseToken are set only when responseCode is OK. */
    public interface PurchaseListener {
        void onPurchaseResult(int responseCode, String purchaseId, String purchaseToken);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Answers on the main thread, always with USER_CANCELED. */
    public void launchPurchase(Activity activity, String productId, final PurchaseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(USER_CANCELED, null, null);
            }
        });
    }
}
