/*
 * Copies eight string values out of a map into request fields, each read from the map key of the
 * same name.
 */
package in.bririria.gold.data.models.wallet;

import java.util.Map;

public class CashfreeHookRequest {

    private String referenceId;
    private String paymentMode;
    private String signature;
    private String orderAmount;
    private String txStatus;
    private String orderId;
    private String txTime;
    private String txMsg;

    public CashfreeHookRequest(Map<String, String> inputMap) {
        // Map.get gives null for a missing key, so any absent entry leaves its field null; no
        // parsing happens, so orderAmount stays the exact string received, and inputMap must not
        // be null.
        this.referenceId = inputMap.get("referenceId");
        this.paymentMode = inputMap.get("paymentMode");
        this.signature = inputMap.get("signature");
        this.orderAmount = inputMap.get("orderAmount");
        this.txStatus = inputMap.get("txStatus");
        this.orderId = inputMap.get("orderId");
        this.txTime = inputMap.get("txTime");
        this.txMsg = inputMap.get("txMsg");
    }
}
