/*
 * Holds an attempt-based tournament's full detail on top of its summary fields: prize tables,
 * per-attempt question count, attempt limit, result state, scoring policy and prize-earning score
 * ranges. isEligibleForPrize checks a score against the sorted buckets from
 * getAdditionalScoreThresholds. Those buckets are built lazily from the base range plus any extra
 * ranges and cached in scoreBuckets. When there are no extra ranges, the single base range is used
 * instead. The base bound getters treat -1 as unset.
 */
package in.bririria.gold.data.models.tournaments.OnTournament;

import in.bririria.gold.data.models.tournaments.PrizeDistributionEntry;
import in.bririria.gold.data.models.tournaments.ScoreBucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class OnTournament extends OnTournamentMin {
    private ArrayList<PrizeDistributionEntry> prizeDistribution = new ArrayList<>();
    /**
     * Defaults to 0, so an absent value already means no lower bound; getScoreThreshold still maps
     * an explicit -1 to 0.
     */
    private int scoreThreshold;
    /**
     * The field initializers give 4 questions per attempt and 5 attempts unless the data
     * overwrites them.
     */
    private int numQuestionsPerAttempt = 4;
    private int maxAttemptsPerParticipant = 5;
    private boolean isResultProcessed = false;
    /**
     * Exclusive upper bound with -1 meaning none; getScoreThresholdMax converts it to an inclusive
     * maximum.
     */
    private int scoreThresholdMax = -1;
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
    private String disclaimer = "";
    private String registrationCode = "";
    private String scoringPolicy = "";

    public ArrayList<PrizeDistributionEntry> getPrizeDistribution() {
        return prizeDistribution;
    }

    public boolean isResultProcessed() {
        return isResultProcessed;
    }

    public String getRegistrationCode() {
        return registrationCode;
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

    public int getNumQuestionsPerAttempt() {
        return numQuestionsPerAttempt;
    }

    public int getMaxAttemptsPerParticipant() {
        return maxAttemptsPerParticipant;
    }

    public int getScoreThreshold() {
        return scoreThreshold != -1 ? scoreThreshold : 0;
    }

    /**
     * A stored 10 yields 9, so a score of 10 does not qualify; -1 yields Integer.MAX_VALUE.
     */
    public int getScoreThresholdMax() {
        return scoreThresholdMax != -1 ? scoreThresholdMax - 1 : Integer.MAX_VALUE;
    }

    public String getScoringPolicy() {
        return scoringPolicy;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public ArrayList<ScoreBucket> getAdditionalScoreThresholds() {
        // Built only once, so later calls to setScoreThreshold do not change buckets already
        // cached.
        if (scoreBuckets == null) {
            if (additionalScoreThresholds != null && additionalScoreThresholds.size() > 0) {
                scoreBuckets = new ArrayList<>();
                scoreBuckets.addAll(additionalScoreThresholds);
                // The base range comes from the stored fields directly, keeping any -1 and the
                // exclusive maximum rather than the getter values.
                scoreBuckets.add(0, new ScoreBucket(scoreThreshold, scoreThresholdMax));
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
     * A score qualifies if it lies in any bucket, ends inclusive; with no extra ranges a stored
     * threshold of 5 and max of 10 accept 5 through 9.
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

    public boolean isDynamicPrizeDistribution() {
        return dynamicPrizeDistribution;
    }

    public HashMap<Integer, ArrayList<PrizeDistributionEntry>> getPrizeDistributions() {
        return prizeDistributions;
    }
}
