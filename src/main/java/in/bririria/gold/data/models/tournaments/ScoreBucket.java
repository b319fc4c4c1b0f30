package in.bririria.gold.data.models.tournaments;

/**
 * A score range that qualifies for prizes. The stored values follow the tournament's own
 * scoreThreshold/scoreThresholdMax: max is exclusive and -1 marks an unset bound. The getters
 * return the inclusive range, the same way the tournament getters do, because callers compare
 * with min <= score <= max and print "min-max". Example: stored (10, 20) gives 10 and 19; stored
 * (-1, -1) gives 0 and Integer.MAX_VALUE.
 */
public class ScoreBucket {

    private int min = -1;
    private int max = -1;

    /**
     * Used by Gson, so a bound missing from the JSON keeps -1 (unset) instead of 0.
     */
    private ScoreBucket() {
    }

    public ScoreBucket(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public Integer getMin() {
        return min != -1 ? min : 0;
    }

    public Integer getMax() {
        return max != -1 ? max - 1 : Integer.MAX_VALUE;
    }
}
