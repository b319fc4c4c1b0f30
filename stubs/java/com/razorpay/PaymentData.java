// Stand-in for Razorpay's PaymentData (com.razorpay.PaymentData): the values handed to the
// result listener. The stub Checkout fills only the order id (payment id and signature stay null).
package com.razorpay;

import org.json.JSONObject;

public class PaymentData {
    private String paymentId;
    private String orderId;
    private String signature;
    private JSONObject data = new JSONObject();

    public String getPaymentId() {
        return paymentId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSignature() {
        return signature;
    }

    public JSONObject getData() {
        return data;
    }

    void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    void setData(JSONObject data) {
        this.data = data;
    }
}
