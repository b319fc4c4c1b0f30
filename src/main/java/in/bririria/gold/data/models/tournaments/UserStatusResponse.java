/*
 * Describes a user's status: registration and insurance flags, a rank and score, winnings, and a
 * map of attempt numbers to scores. addRegistration marks the user registered, appends the next
 * attempt number with score 0 and sets the pending flag, and getAttemptsCount leaves that pending
 * attempt out. Winnings groups five coin and ticket counters that all start at zero.
 */
package in.bririria.gold.data.models.tournaments;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.Collections;
import java.util.HashMap;

public class UserStatusResponse extends BaseResponse {

    public static class Winnings {
        private Integer actualCoins;
        private Integer addedCoins;
        private Integer unlockedCoins;
        private Integer bonusCoins;
        private Integer tickets;

        /**
         * Zeroing every counter lets didWinAnything run on a fresh instance without unboxing a
         * null.
         */
        public Winnings() {
            this.actualCoins = 0;
            this.addedCoins = 0;
            this.unlockedCoins = 0;
            this.bonusCoins = 0;
            this.tickets = 0;
        }

        public Integer getActualCoins() {
            return actualCoins;
        }

        public void setActualCoins(Integer actualCoins) {
            this.actualCoins = actualCoins;
        }

        public void setBonusCoins(Integer bonusCoins) {
            this.bonusCoins = bonusCoins;
        }

        public Integer getAddedCoins() {
            return addedCoins;
        }

        public Integer getBonusCoins() {
            return bonusCoins;
        }

        public Integer getUnlockedCoins() {
            return unlockedCoins;
        }

        public Integer getTickets() {
            return tickets;
        }

        public void setAddedCoins(Integer addedCoins) {
            this.addedCoins = addedCoins;
        }

        public void setUnlockedCoins(Integer unlockedCoins) {
            this.unlockedCoins = unlockedCoins;
        }

        public void setTickets(Integer tickets) {
            this.tickets = tickets;
        }

        /**
         * True if any of the five counters is positive; each is unboxed, so all must be non-null.
         * Example: tickets 1 and the rest 0 gives true.
         */
        public boolean didWinAnything() {
            return actualCoins > 0 || addedCoins > 0 || unlockedCoins > 0 || bonusCoins > 0 || tickets > 0;
        }
    }

    private boolean pendingAttempt;
    private boolean isRegistered = false;
    private boolean isInsuranceApplicable = false;
    private Winnings winnings = new Winnings();
    /**
     * Starts at -1; nothing in this class changes it.
     */
    private int scoringAttempt = -1;
    private Integer rank;

    /**
     * Maps attempt number, starting at 0, to that attempt's score; null until the first
     * registration or until filled in.
     */
    private HashMap<Integer, Integer> scores;

    private Integer score;

    public boolean isRegistered() {
        return isRegistered;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getScore() {
        return score;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    /**
     * Takes an int, so rank can't be set back to null through this setter.
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    public Winnings getWinnings() {
        return winnings;
    }

    public void setWinnings(Winnings winnings) {
        this.winnings = winnings;
    }

    public void addRegistration() {
        this.isRegistered = true;
        // The first registration creates the map with attempt 0.
        if (this.scores == null) {
            this.scores = new HashMap<>();
            this.scores.put(0, 0);
        } else {
            // The next attempt number is one past the highest key, not the size, so gaps in keys
            // don't overwrite an entry. Example: keys {0, 1, 3} give 4.
            this.scores.put(Collections.max(this.scores.keySet()) + 1, 0);
        }
        // Marks the newly added attempt as pending, so getAttemptsCount leaves it out of the
        // count.
        this.pendingAttempt = true;
    }

    public boolean isAttemptPending() {
        return this.pendingAttempt;
    }

    public HashMap<Integer, Integer> getScores() {
        return scores;
    }

    public int getAttemptsCount() {
        if (this.scores == null || this.scores.size() <= 0) {
            return 0;
        } else if (isAttemptPending()) {
            return this.scores.size() - 1;
        } else {
            return this.scores.size();
        }
    }

    public int getScoringAttempt() {
        return scoringAttempt;
    }

    public boolean isInsuranceApplicable() {
        return isInsuranceApplicable;
    }

    public void setInsuranceApplicable(boolean insuranceApplicable) {
        isInsuranceApplicable = insuranceApplicable;
    }
}
