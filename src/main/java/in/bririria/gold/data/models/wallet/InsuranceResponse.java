/*
 * Response listing insurance packs, each exposing an amount, total units, code, name and display
 * message through getters.
 */
package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class InsuranceResponse extends BaseResponse {

    private ArrayList<InsurancePack> data;

    public ArrayList<InsurancePack> getData() {
        return data;
    }

    public boolean hasInsurancePacks() {
        // Treats a null list and an empty list alike as having no packs; getData can still return
        // null, so call this first.
        return (data != null && data.size() != 0);
    }

    public class InsurancePack {

        /**
         * These fields have no defaults, so a pack never filled in returns null, and unboxing
         * getAmount or getTotalUnits then throws.
         */
        private Integer amount;
        private Integer totalUnits;
        private String code;
        private String name;
        private String displayMessage;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public Integer getAmount() {
            return amount;
        }

        public Integer getTotalUnits() {
            return totalUnits;
        }

        public String getDisplayMessage() {
            return displayMessage;
        }

    }

}
