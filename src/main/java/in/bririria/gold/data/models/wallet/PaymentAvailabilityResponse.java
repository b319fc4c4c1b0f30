/*
 * Response with an availability flag, false by default as a primitive, and a message that stays
 * null unless set.
 */
package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

public class PaymentAvailabilityResponse extends BaseResponse {

    private boolean available;
    private String message;

    public boolean isAvailable() {
        return available;
    }

    public String getMessage() {
        return message;
    }
}
