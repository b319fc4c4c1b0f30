package in.bririria.mobikwiksdk;

/**
 * Interface implemented by {@link MKPaymentActivity} to receive the payment
 * response passed on by {@link MKPaymentJSInterface}
 */
public interface MKResponseReceiver {
    /**
     * Callback when a mobikwik response is received
     */
    void onMKResponseReceived(String data);
}
