package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

/**
 * One coupon. It extends BaseResponse because the validate-coupon call returns a single coupon
 * with the success flag and error text alongside its fields. The whole object is also passed back
 * from CouponsActivity as JSON.
 */
public class Coupon extends BaseResponse {

    /**
     * Kept as a String: Gson reads a JSON number into it as text too, and callers only append it
     * to the order id.
     */
    private String cid;
    private String code = "";
    private String description = "";
    /**
     * Validity text shown under the code; null or "" hides the line.
     */
    private String validity;
    private boolean isApplicable = false;

    public String getCid() {
        return cid;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getValidity() {
        return validity;
    }

    public boolean isApplicable() {
        return isApplicable;
    }
}
