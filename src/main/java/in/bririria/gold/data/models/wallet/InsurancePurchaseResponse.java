/*
 * Response whose data holds a total unit count; data is null until set, so guard it before calling
 * getTotalUnits.
 */
package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

public class InsurancePurchaseResponse extends BaseResponse {

    Data data;

    public Data getData() {
        return data;
    }

    public class Data {
        public int totalUnits;

        public int getTotalUnits() {
            return totalUnits;
        }
    }
}
