// Stand-in for Razorpay's Checkout (com.razorpay.Checkout). BILLING STAND-IN THAT ANSWERS UNPAID:
// no checkout screen, no network. open() always ends, asynchronously on the main looper, in the
// activity's onPaymentError with PAYMENT_CANCELED (or INVALID_OPTIONS when options are null).
// It never reports success.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class Checkout {
    public static final int PAYMENT_CANCELED = 0;
    public static final int INVALID_OPTIONS = 3;

    private static int openCount;
    private static JSONObject lastOptions;

    private String keyId;
    private int image;

    public static void preload(Context context) {
        // Nothing to preload: there is no checkout screen.
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void setImage(int drawableRes) {
        this.image = drawableRes;
    }

    public void open(final Activity activity, final JSONObject options) {
        synchronized (Checkout.class) {
            openCount++;
            lastOptions = options;
        }
        if (!(activity instanceof PaymentResultWithDataListener)) {
            Log.w("RazorpayStub", "open: activity does not implement PaymentResultWithDataListener");
            return;
        }
        final PaymentData data = new PaymentData();
        if (options != null) {
            data.setOrderId(options.optString("order_id", null));
        }
        final int code = options == null ? INVALID_OPTIONS : PAYMENT_CANCELED;
        final String message = options == null ? "Invalid payment options"
                : "Payment cancelled: no payment gateway is available in this build";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()) {
                    return;
                }
                ((PaymentResultWithDataListener) activity).onPaymentError(code, message, data);
            }
        });
    }

    /** Test hook: how many times open() was called in this process. */
    public static synchronized int getOpenCount() {
        return openCount;
    }

    /** Test hook: the options passed to the last open(), or null. */
    public static synchronized JSONObject getLastOptions() {
        return lastOptions;
    }

    /** Test hook: resets the two values above (statics survive between Robolectric tests). */
    public static synchronized void resetForTest() {
        openCount = 0;
        lastOptions = null;
    }
}
