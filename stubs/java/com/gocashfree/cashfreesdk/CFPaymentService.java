// Stand-in for Cashfree's CFPaymentService (com.gocashfree.cashfreesdk.CFPaymentService).
// BILLING STAND-IN THAT ANSWERS UNPAID: no Cashfree screen, no network. doPayment / upiPayment
// always end, asynchronously on the main looper, in the activity's
// onActivityResult(REQ_CODE, RESULT_CANCELED, data) where data's extras hold
// type="CashFreeResponse", txStatus="CANCELLED", txMsg, orderId, orderAmount (all strings, as
// UserCoinsActivity.onPaymentRequestComplete reads them). It never reports SUCCESS.
package com.gocashfree.cashfreesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFPaymentService {
    /** Request code the result is delivered under (distinct from the app's 24 and 0x6c). */
    public static final int REQ_CODE = 9919;

    private static CFPaymentService instance;
    private static int paymentCount;
    private static Map<String, String> lastParams;

    private CFPaymentService() {
    }

    public static synchronized CFPaymentService getCFPaymentServiceInstance() {
        if (instance == null) {
            instance = new CFPaymentService();
        }
        return instance;
    }

    public void doPayment(Activity activity, Map<String, String> params, String token, String stage) {
        cancel(activity, params);
    }

    public void upiPayment(Activity activity, Map<String, String> params, String token, String stage) {
        cancel(activity, params);
    }

    /** Package names of installed apps that handle upi://pay (needs a <queries> entry on API 30+). */
    public String[] getUpiClients(Context context) {
        List<String> names = new ArrayList<>();
        Intent upi = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(upi, PackageManager.MATCH_DEFAULT_ONLY);
        if (found != null) {
            for (ResolveInfo info : found) {
                if (info.activityInfo != null && !names.contains(info.activityInfo.packageName)) {
                    names.add(info.activityInfo.packageName);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    private void cancel(final Activity activity, Map<String, String> params) {
        synchronized (CFPaymentService.class) {
            paymentCount++;
            lastParams = params == null ? null : new HashMap<>(params);
        }
        final Intent data = new Intent();
        data.putExtra("type", "CashFreeResponse");
        data.putExtra("txStatus", "CANCELLED");
        data.putExtra("txMsg", "Payment cancelled: no payment gateway is available in this build");
        if (params != null) {
            if (params.get("orderId") != null) data.putExtra("orderId", params.get("orderId"));
            if (params.get("orderAmount") != null) data.putExtra("orderAmount", params.get("orderAmount"));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isDestroyed()) {
                    return;
                }
                deliverResult(activity, REQ_CODE, Activity.RESULT_CANCELED, data);
            }
        });
    }

    // Activity.onActivityResult is protected, so it is called through reflection (virtual
    // dispatch reaches the activity's override), as if the SDK's own screen had returned.
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Method method;
        try {
            method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
        } catch (Exception e) {
            Log.e("CashfreeStub", "could not deliver the cancelled result", e);
            return;
        }
        try {
            method.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            // An exception thrown by the app's own handler is passed on, not hidden.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            Log.e("CashfreeStub", "could not deliver the cancelled result", e);
        }
    }

    /** Test hook: how many payments were started in this process. */
    public static synchronized int getPaymentCount() {
        return paymentCount;
    }

    /** Test hook: a copy of the params of the last payment, or null. */
    public static synchronized Map<String, String> getLastParams() {
        return lastParams;
    }

    /** Test hook: resets the two values above (statics survive between Robolectric tests). */
    public static synchronized void resetForTest() {
        paymentCount = 0;
        lastParams = null;
    }
}
