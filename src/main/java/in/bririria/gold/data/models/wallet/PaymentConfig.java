/*
 * Response holding a UPI string and four gateway configurations, each with allowed payment options
 * and display text kept as plain strings.
 */
package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

public class PaymentConfig extends BaseResponse {

    private String upi;
    /**
     * Gateway fields have no defaults, so each getter returns null for a gateway that was never
     * set; check before reading its options.
     */
    private GateWayConfig cashFreeWeb;
    private GateWayConfig mobikwikWeb;
    private GateWayConfig razorpayWeb;
    private GateWayConfig paytmConfig;

    public String getUpi() {
        return upi;
    }

    public GateWayConfig getCashFreeWeb() {
        return cashFreeWeb;
    }

    public GateWayConfig getMobikwikWeb() {
        return mobikwikWeb;
    }

    public GateWayConfig getPaytmConfig() {
        return paytmConfig;
    }

    public GateWayConfig getRazorpayWeb() {
        return razorpayWeb;
    }

    /**
     * Inner non-static class; allowedPaymentOptions stays one raw string and is not split or
     * parsed here.
     */
    public class GateWayConfig {
        private String allowedPaymentOptions;
        private String displayText;

        public String getAllowedPaymentOptions() {
            return allowedPaymentOptions;
        }

        public String getDisplayText() {
            return displayText;
        }
    }
}
