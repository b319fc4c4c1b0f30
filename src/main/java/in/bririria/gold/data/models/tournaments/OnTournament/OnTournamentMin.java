/*
 * Carries an attempt-based tournament's lobby summary: identity, schedule with a registration
 * close time, entry fee, pot settings, registration and attempt counts, tags and display flags.
 * getPotSize derives the current pot from the base pot plus attempts times the entry fee, clamped
 * between the minimum and maximum pot. getAssetsUrl only passes through an https address ending in
 * .zip and otherwise returns an empty string.
 */
package in.bririria.gold.data.models.tournaments.OnTournament;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class OnTournamentMin extends BaseResponse {
    private Long otid;
    private String name;
    private long startTime;
    private long endTime;

    private long registrationCloseTime;
    private int entryFee;

    private boolean isHidden;

    private int numAttempts;
    private String assetsUrl;

    private boolean isGold = false;
    private Integer basePotSize = 0;
    private Integer minPotSize = 0;
    /**
     * Defaults to no cap; getMaxPotSize returns whatever is stored, with no special reading of -1.
     */
    private Integer maxPotSize = Integer.MAX_VALUE;

    private Integer numRegistrations = 0;
    /**
     * -1 by default and returned unchanged by getMaxParticipants.
     */
    private Integer maxParticipants = -1;

    private ArrayList<String> tags = new ArrayList<>();
    private Integer topic;
    private boolean isPinned = false;
    private boolean isInsuranceApplicable = false;

    public boolean isHidden() {
        return isHidden;
    }

    public Long getOtid() {
        return otid;
    }

    /**
     * The primitive time fields are boxed into Long by these getters, so they never return null.
     */
    public Long getStartTime() {
        return startTime;
    }


    public Long getEndTime() {
        return endTime;
    }


    public Long getRegistrationCloseTime() {
        return registrationCloseTime;
    }

    public String getName() {
        return name;
    }

    public int getEntryFee() {
        return entryFee;
    }

    public boolean isGold() {
        return isGold;
    }


    public Integer getBasePotSize() {
        return basePotSize;
    }

    public Integer getMinPotSize() {
        return minPotSize;
    }

    public Integer getMaxPotSize() {
        return maxPotSize;
    }


    public Integer getNumRegistrations() {
        return numRegistrations;
    }

    public Integer getMaxParticipants() {
        return maxParticipants;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public Integer getTopic() {
        return topic;
    }

    public void setNumRegistrations(Integer numRegistrations) {
        this.numRegistrations = numRegistrations;
    }

    public int getNumAttempts() {
        return numAttempts;
    }

    /**
     * The attempt count, not the registration count, drives getPotSize.
     */
    public void setNumAttempts(int numAttempts) {
        this.numAttempts = numAttempts;
    }

    /**
     * Base 50 plus 10 attempts at fee 5 gives 100; a minimum of 120 raises it to 120, and a
     * maximum of 80 would then cap it at 80, since the maximum is checked last.
     */
    public Integer getPotSize() {
        Integer potSize = getBasePotSize() + getNumAttempts() * getEntryFee();
        if (potSize < getMinPotSize()) {
            potSize = getMinPotSize();
        }
        if (potSize > getMaxPotSize()) {
            return getMaxPotSize();
        } else {
            return potSize;
        }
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
