/*
 * Registration result: attempt and registration counts, an insurance flag, error type and state
 * strings, and a Deductions record of coins and tickets. All four Deductions counters start at 0,
 * and the response starts with a default Deductions object, so getDeductions begins non-null.
 */
package in.bririria.gold.data.models.tournaments;

import in.bririria.gold.data.models.misc.BaseResponse;

public class TournamentRegistrationResponse extends BaseResponse {

    public static class Deductions {
        private Integer addedCoins = 0;
        private Integer actualCoins = 0;
        private Integer bonusCoins = 0;
        private Integer tickets = 0;

        public Integer getAddedCoins() {
            return addedCoins;
        }

        public Integer getActualCoins() {
            return actualCoins;
        }

        public Integer getBonusCoins() {
            return bonusCoins;
        }

        public Integer getTickets() {
            return tickets;
        }
    }

    /**
     * attempt, numRegistrations and numAttempts have no default and stay null until filled in.
     */
    private Integer attempt;
    private Deductions deductions = new Deductions();
    private Integer numRegistrations;
    /**
     * Boxed Boolean starting at false; the setter accepts null, so getInsuranceApplicable can
     * return null.
     */
    private Boolean isInsuranceApplicable= false;
    private Integer numAttempts;

    public Deductions getDeductions() {
        return deductions;
    }

    public Integer getNumRegistrations() {
        return numRegistrations;
    }

    public Boolean getInsuranceApplicable() {
        return isInsuranceApplicable;
    }

    public void setInsuranceApplicable(Boolean insuranceApplicable) {
        isInsuranceApplicable = insuranceApplicable;
    }

    public Integer getNumAttempts() {
        return numAttempts;
    }

    public Integer getAttempt() {
        return attempt;
    }

    public String errorType;
    public String state;
}
