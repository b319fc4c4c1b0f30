/*
 * Bridge object exposed to page script: paymentResponse passes the page's result string unchanged
 * to the receiver given at construction.
 */
package in.bririria.mobikwiksdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class MKPaymentJSInterface {
    private static final String TAG = MKPaymentJSInterface.class.getSimpleName();
    private Context ctx;
    private MKResponseReceiver callback;

    public MKPaymentJSInterface(Context context, MKResponseReceiver callback) {
        this.ctx = context;
        this.callback = callback;
    }

    /**
     * Only methods with this annotation are callable from the page's JavaScript.
     */
    @JavascriptInterface
    public void paymentResponse(String data) {
        this.callback.onMKResponseReceived(data);
    }
}
