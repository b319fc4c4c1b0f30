// Stand-in for Razorpay's PaymentResultWithDataListener (com.razorpay). The stub Checkout only
// ever calls onPaymentError.
package com.razorpay;

public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData);

    void onPaymentError(int code, String response, PaymentData paymentData);
}
