/*
 * One prize band given by a start rank and an end rank, with a Double value and a ticket count.
 */
package in.bririria.gold.data.models.tournaments;

public class PrizeDistributionEntry {
    private Integer startRank;
    private Integer endRank;
    private Double value;
    private int tickets;

    public PrizeDistributionEntry() {};

    /**
     * Both rank getters unbox an Integer into an int, so the rank must be set; the no-arg
     * constructor leaves it null.
     */
    public int getStartRank() {
        return startRank;
    }

    public int getEndRank() {
        return endRank;
    }

    public Double getValue() {
        return value;
    }

    public int getTicket() {
        return tickets;
    }

    /**
     * value is not set here and stays null.
     */
    public PrizeDistributionEntry(Integer startRank, Integer endRank, int tickets) {
        this.startRank = startRank;
        this.endRank = endRank;
        this.tickets = tickets;
    }
}
