/*
 * Response holding a page of passbook entries and a nextToken that defaults to -1. Each entry
 * records per-kind coin changes, tickets, a tid, a message, a timestamp and a numeric type, with
 * zero or empty defaults.
 */
package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class PassbookResponse extends BaseResponse {

    /**
     * No default, so getTransactions returns null rather than an empty list when never set.
     */
    private ArrayList<PassbookEntry> transactions;
    private Long nextToken = -1L;

    public ArrayList<PassbookEntry> getTransactions() {
        return transactions;
    }

    public Long getNextToken() {
        return nextToken;
    }

    /**
     * Static nested class, unlike the inner classes elsewhere, so entries can be built through the
     * public no-arg constructor without a PassbookResponse instance.
     */
    public static class PassbookEntry {

        /**
         * Every field starts at zero or empty, so the getters return non-null values for an entry
         * that was never filled in.
         */
        private Integer bonusCoins = 0;
        private Integer actualCoins = 0;
        private Integer addedCoins = 0;
        private Integer tickets = 0;
        private String tid = "";
        private String message = "";
        private Long timestamp = 0L;
        private Integer type = 0;

        public PassbookEntry() {

        }

        // getters

        public Integer getTotalCoins() {
            // Sums the three coin kinds but not tickets; e.g. 5 bonus, 10 actual and 0 added give
            // 15.
            return bonusCoins + actualCoins + addedCoins;
        }

        public Integer getBonusCoins() {
            return bonusCoins;
        }

        public Integer getActualCoins() {
            return actualCoins;
        }

        public Integer getAddedCoins() {
            return addedCoins;
        }

        public String getTid() {
            return tid;
        }

        public String getMessage() {
            return message;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public Integer getType() {
            return type;
        }

        public Integer getTickets() {
            return tickets;
        }
    }
}
