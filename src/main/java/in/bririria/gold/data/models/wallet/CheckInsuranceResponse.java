/*
 * Response whose data object holds an insurance unit count; isInsured is true only when that count
 * is above zero.
 */
package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

public class CheckInsuranceResponse extends BaseResponse {

    /**
     * Null until set, so check data before calling getData().isInsured().
     */
    public Data data;

    public Data getData() {
        return data;
    }

    public class Data {
        int insuranceUnits = 0;

        public boolean isInsured() {
            return (insuranceUnits > 0);
        }

        public int getInsuranceUnits() {
            return insuranceUnits;
        }
    }
}
