package in.bririria.gold;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.gocashfree.cashfreesdk.CFPaymentService;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * TESTS ONLY: Robolectric shadows that make the billing stand-ins answer paid, so that a test can
 * follow the app's paid path (hook, refreshed balances, a pending pack bought). They exist only
 * among the tests and apply only to a test that names them in its @Config; everywhere else the
 * stand-ins answer unpaid.
 */
public class PaidGateways {

    /** Razorpay's checkout reports a payment with an id and a signature for the order it was opened with. */
    @Implements(Checkout.class)
    public static class PaidCheckout {
        @Implementation
        protected void open(Activity activity, JSONObject options) {
            PaymentData data = new PaymentData();
            ReflectionHelpers.setField(data, "paymentId", "pay_test_1");
            ReflectionHelpers.setField(data, "orderId", options.optString("order_id"));
            ReflectionHelpers.setField(data, "signature", "signature_test_1");
            new Handler(Looper.getMainLooper()).post(
                    () -> ((PaymentResultWithDataListener) activity).onPaymentSuccess("pay_test_1", data));
        }
    }

    /** Paytm's transaction answers TXN_SUCCESS through onTransactionResponse. */
    @Implements(TransactionManager.class)
    public static class PaidPaytm {
        @RealObject
        TransactionManager real;

        @Implementation
        protected void startTransaction(Activity activity, int requestCode) {
            PaytmOrder order = ReflectionHelpers.getField(real, "order");
            PaytmPaymentTransactionCallback callback = ReflectionHelpers.getField(real, "callback");
            Bundle response = new Bundle();
            response.putString("STATUS", "TXN_SUCCESS");
            response.putString("ORDERID", order.getOrderId());
            response.putString("TXNAMOUNT", order.getAmount());
            response.putString("TXNID", "paytm_txn_test_1");
            new Handler(Looper.getMainLooper()).post(() -> callback.onTransactionResponse(response));
        }
    }

    /** Cashfree's payment comes back to onActivityResult with txStatus SUCCESS. */
    @Implements(CFPaymentService.class)
    public static class PaidCashfree {
        @Implementation
        protected void doPayment(Activity activity, Map<String, String> params, String token, String stage) {
            Intent data = new Intent();
            data.putExtra("type", "CashFreeResponse");
            data.putExtra("txStatus", "SUCCESS");
            data.putExtra("txMsg", "Transaction successful");
            data.putExtra("orderId", params.get("orderId"));
            data.putExtra("orderAmount", params.get("orderAmount"));
            data.putExtra("referenceId", "cf_ref_test_1");
            data.putExtra("signature", "cf_signature_test_1");
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(Activity.class, activity,
                    "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, CFPaymentService.REQ_CODE),
                    ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                    ReflectionHelpers.ClassParameter.from(Intent.class, data)));
        }
    }
}
