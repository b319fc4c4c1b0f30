/*
 * Response carrying a CoinsInfo of five text fields, one each for actual, added and bonus coins,
 * tickets and insurance.
 */
package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

public class CoinsInfoResponse extends BaseResponse {

    /**
     * Has no default and is null until set, unlike its inner fields.
     */
    CoinsInfo coinsInfo;

    public CoinsInfo getCoinsInfo() {
        return coinsInfo;
    }

    public void setCoinsInfo(CoinsInfo coinsInfo) {
        this.coinsInfo = coinsInfo;
    }

    public class CoinsInfo {
        /**
         * Each text field defaults to an empty string, so readers get "" rather than null when a
         * field is never filled in.
         */
        public String actualCoinsInfo = "";
        public String addedCoinsInfo = "";
        public String bonusCoinsInfo = "";
        public String ticketsInfo = "";
        public String insuranceInfo = "";
    }
}
