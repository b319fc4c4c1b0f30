/*
 * Holds a mini tournament's full detail on top of its summary fields: prize tables, question
 * count, result state and the score ranges that earn a prize. isEligibleForPrize asks
 * getAdditionalScoreThresholds for a list of buckets. That list is built lazily from the base
 * range plus any extra ranges, sorted, and cached in scoreBuckets. When there are no extra ranges,
 * isEligibleForPrize falls back to the single base range. The base bounds are stored with -1
 * meaning unset, and their getters turn that into an open bound.
 */
package in.bririria.gold.data.models.tournaments.MiniTournament;

import in.bririria.gold.data.models.tournaments.PrizeDistributionEntry;
import in.bririria.gold.data.models.tournaments.ScoreBucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MiniTournament extends MiniTournamentMin {
    private ArrayList<PrizeDistributionEntry> prizeDistribution = new ArrayList<>();
    /**
     * -1 means no lower bound was set, which getScoreThreshold reports as 0.
     */
    private int scoreThreshold = -1;
    /**
     * Stored as an exclusive upper bound with -1 meaning none; getScoreThresholdMax converts it to
     * an inclusive maximum.
     */
    private int scoreThresholdMax = -1;
    private int numQuestions;
    private boolean isResultProcessed;
    private ArrayList<ScoreBucket> additionalScoreThresholds;
    /**
     * Lazily built cache of the base range plus the extra ranges; stays null while no extra ranges
     * exist.
     */
    private ArrayList<ScoreBucket> scoreBuckets;
    private ArrayList<String> info = new ArrayList<>();
    private boolean demoAvailable = false;
    private boolean ticketsAllowed = false;
    private boolean dynamicPrizeDistribution;
    private HashMap<Integer, ArrayList<PrizeDistributionEntry>> prizeDistributions = new HashMap<>();
    private boolean isDeferred = false;
    private long tentativeResultTime;
    private String disclaimer = "";
    private String registrationCode = "";
    private int fillWithTickets = 0;

    public ArrayList<PrizeDistributionEntry> getPrizeDistribution() {
        return prizeDistribution;
    }

    public int getNumQuestions() {
        return numQuestions;
    }

    public boolean isResultProcessed() {
        return isResultProcessed;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public boolean isDynamicPrizeDistribution() {
        return dynamicPrizeDistribution;
    }

    public HashMap<Integer, ArrayList<PrizeDistributionEntry>> getPrizeDistributions() {
        return prizeDistributions;
    }

    public int getScoreThreshold() {
        return scoreThreshold != -1 ? scoreThreshold : 0;
    }

    /**
     * Turns the exclusive stored bound into an inclusive one: a stored 10 yields 9, so a score of
     * 10 does not qualify, and -1 yields Integer.MAX_VALUE.
     */
    public int getScoreThresholdMax() {
        return scoreThresholdMax != -1 ? scoreThresholdMax - 1 : Integer.MAX_VALUE;
    }

    public void setScoreThreshold(int scoreThreshold) {
        this.scoreThreshold = scoreThreshold;
    }

    public ArrayList<String> getInfo() {
        return info;
    }

    public boolean isDemoAvailable() {
        return demoAvailable;
    }

    public boolean isTicketsAllowed() {
        return ticketsAllowed;
    }

    public boolean isDeferred() {
        return isDeferred;
    }

    public long getTentativeResultTime() {
        return tentativeResultTime;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public int getFillWithTickets() {
        return fillWithTickets;
    }

    public ArrayList<ScoreBucket> getAdditionalScoreThresholds() {
        // Built only once, so later calls to setScoreThreshold do not change buckets already
        // cached.
        if (scoreBuckets == null) {
            if (additionalScoreThresholds != null && additionalScoreThresholds.size() > 0) {
                scoreBuckets = new ArrayList<>();
                scoreBuckets.addAll(additionalScoreThresholds);
                // The base range is inserted from the stored fields directly, so it keeps any -1
                // and the exclusive maximum rather than the getter values.
                scoreBuckets.add(0, new ScoreBucket(scoreThreshold, scoreThresholdMax));
                // Sorted by lower bound only, ascending; overlapping or equal ranges stay in the
                // list as they are.
                Collections.sort(scoreBuckets, new Comparator<ScoreBucket>() {
                    @Override
                    public int compare(ScoreBucket a, ScoreBucket b) {
                        return a.getMin().compareTo(b.getMin());
                    }
                });
            }
        }
        return scoreBuckets;
    }

    /**
     * A score qualifies if it lies in any bucket, both ends inclusive; with no extra ranges a
     * stored threshold of 5 and max of 10 accept 5 through 9.
     */
    public boolean isEligibleForPrize(int score) {
        ArrayList<ScoreBucket> buckets = getAdditionalScoreThresholds();
        if (buckets != null) {
            for (ScoreBucket bucket : buckets) {
                if (bucket.getMin() <= score && score <= bucket.getMax()) {
                    return true;
                }
            }
            return false;
        } else {
            return getScoreThreshold() <= score && score <= getScoreThresholdMax();
        }
    }
}
