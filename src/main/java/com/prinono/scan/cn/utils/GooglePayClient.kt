package com.prinono.scan.cn.utils

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.lc.net.utils.BaseMsg

/**
 * Buys a product through Google Play billing. A completed purchase is stored under the google_*
 * keys so AppHelper.repairGetPaybilling can report it to the server later.
 */
class GooglePayClient {

    interface PayListener {
        fun onSuccess()
        fun onCancel()
        fun onError()
    }

    private var activity: Activity? = null
    private var billingClient: BillingClient? = null
    private var payListener: PayListener? = null

    fun initData(activity: Activity) {
        this.activity = activity
        billingClient = BillingClient()
    }

    fun setPayListener(listener: PayListener) {
        payListener = listener
    }

    /**
     * orderId is the server's order; it is stored with the purchase only when one is made.
     */
    fun queryPurchases(context: Context, productId: String, orderId: String) {
        val client = billingClient
        val activity = activity
        if (client == null || activity == null) {
            payListener?.onError()
            return
        }
        client.launchPurchase(activity, productId) { responseCode, purchaseId, purchaseToken ->
            when (responseCode) {
                BillingClient.OK -> {
                    BaseMsg.putString(context, "google_orderid", orderId)
                    BaseMsg.putString(context, "google_purchaseId", purchaseId ?: "")
                    BaseMsg.putString(context, "google_purchaseToken", purchaseToken ?: "")
                    payListener?.onSuccess()
                }
                BillingClient.USER_CANCELED -> payListener?.onCancel()
                else -> payListener?.onError()
            }
        }
    }
}
