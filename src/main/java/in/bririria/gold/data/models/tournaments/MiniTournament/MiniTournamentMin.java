/*
 * Carries a mini tournament's lobby summary: identity, schedule, entry fee, pot settings,
 * registration counts, tags and display flags. getPotSize derives the current pot from the base
 * pot plus registrations times entry fee, clamped to the minimum and maximum pot, with a stored
 * maximum of -1 read as no cap. getAssetsUrl only passes through an https address ending in .zip
 * and otherwise returns an empty string.
 */
package in.bririria.gold.data.models.tournaments.MiniTournament;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class MiniTournamentMin extends BaseResponse {
    private Long mtid;
    private String name;
    private long startTime;
    private long endTime;

    private Integer entryFee = 0;
    private Integer basePotSize = 0;
    private Integer minPotSize = 0;
    /**
     * Defaults to no cap; getMaxPotSize also reads -1 as no cap.
     */
    private Integer maxPotSize = Integer.MAX_VALUE;

    private Integer numRegistrations = 0;
    /**
     * -1 by default and returned unchanged by getMaxParticipants.
     */
    private Integer maxParticipants = -1;

    private String assetsUrl;
    private boolean isGold = false;
    private ArrayList<String> tags = new ArrayList<>();
    private Integer topic = -1;
    private boolean isPinned = false;
    private boolean isHidden = false;
    private boolean isInsuranceApplicable = false;


    public boolean isHidden() {
        return isHidden;
    }


    public Long getMtid() {
        return mtid;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getName() {
        return name;
    }

    public Integer getEntryFee() {
        return entryFee;
    }

    public boolean isGold() {
        return isGold;
    }

    /**
     * Moves the start 25000 earlier in the same unit as startTime, so 100000 becomes 75000.
     */
    public Long getStartTimeWithOffset() {
        return startTime - 25000L;
    }

    public Integer getBasePotSize() {
        return basePotSize;
    }

    public Integer getMinPotSize() {
        return minPotSize;
    }

    public Integer getMaxPotSize() {
        return maxPotSize != -1 ? maxPotSize : Integer.MAX_VALUE;
    }

    public int getNumRegistrations() {
        return numRegistrations;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public void setNumRegistrations(int numRegistrations) {
        this.numRegistrations = numRegistrations;
    }

    /**
     * Base 100 plus 5 registrations at fee 20 gives 200; a minimum of 300 raises it to 300, and a
     * maximum of 250 then caps it at 250, since the maximum is checked last and wins when min
     * exceeds max.
     */
    public Integer getPotSize() {
        Integer potSize = getBasePotSize() + getNumRegistrations() * getEntryFee();
        if (potSize < getMinPotSize()) {
            potSize = getMinPotSize();
        }
        if (potSize > getMaxPotSize()) {
            return getMaxPotSize();
        } else {
            return potSize;
        }
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public Integer getTopic() {
        return topic;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public String getAssetsUrl() {
        return assetsUrl != null && assetsUrl.startsWith("https://") && assetsUrl.endsWith(".zip") ? assetsUrl : "";
    }

    public boolean isInsuranceApplicable() {
        return isInsuranceApplicable;
    }
}
