/*
 * Adds a message string, null unless set, readable through getMessage.
 */
package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

public class CoinsWithdrawResponse extends BaseResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
