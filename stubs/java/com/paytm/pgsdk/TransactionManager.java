// Stand-in for Paytm's TransactionManager (com.paytm.pgsdk.TransactionManager). BILLING STAND-IN
// THAT ANSWERS UNPAID: no Paytm screen, no network. startTransaction always ends, asynchronously
// on the main looper, in callback.onTransactionCancel with a bundle whose STATUS is
// "TXN_FAILURE". It never calls onTransactionResponse and never reports TXN_SUCCESS.
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TransactionManager {
    private static int startCount;
    private static PaytmOrder lastOrder;

    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    public void startTransaction(final Activity activity, int requestCode) {
        synchronized (TransactionManager.class) {
            startCount++;
            lastOrder = order;
        }
        final String message = "Transaction cancelled: no payment gateway is available in this build";
        final Bundle response = new Bundle();
        response.putString("STATUS", "TXN_FAILURE");
        response.putString("RESPMSG", message);
        if (order != null) {
            response.putString("ORDERID", order.getOrderId());
            response.putString("TXNAMOUNT", order.getAmount());
        }
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity.isDestroyed()) {
                    return;
                }
                callback.onTransactionCancel(message, response);
            }
        });
    }

    /** Test hook: how many times startTransaction was called in this process. */
    public static synchronized int getStartCount() {
        return startCount;
    }

    /** Test hook: the order of the last startTransaction, or null. */
    public static synchronized PaytmOrder getLastOrder() {
        return lastOrder;
    }

    /** Test hook: resets the two values above (statics survive between Robolectric tests). */
    public static synchronized void resetForTest() {
        startCount = 0;
        lastOrder = null;
    }
}
