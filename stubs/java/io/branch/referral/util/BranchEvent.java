// Stand-in for the Branch SDK's BranchEvent (io.branch.referral.util.BranchEvent). Local stub, no
// network: logEvent only records the event in a static list that tests can read.
package io.branch.referral.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BranchEvent {
    private static final List<BranchEvent> loggedEvents = new ArrayList<>();

    private final String eventName;
    private final boolean standardEvent;
    private CurrencyType currency;
    private String description;
    private Double revenue;
    private final Map<String, String> customData = new LinkedHashMap<>();

    public BranchEvent(String eventName) {
        this.eventName = eventName;
        this.standardEvent = false;
    }

    public BranchEvent(BRANCH_STANDARD_EVENT event) {
        this.eventName = event.getName();
        this.standardEvent = true;
    }

    public BranchEvent setCurrency(CurrencyType currency) {
        this.currency = currency;
        return this;
    }

    public BranchEvent setDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchEvent setRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public BranchEvent addCustomDataProperty(String key, String value) {
        customData.put(key, value);
        return this;
    }

    public boolean logEvent(Context context) {
        synchronized (loggedEvents) {
            loggedEvents.add(this);
        }
        return true;
    }

    /** Test hook: a snapshot of every event logged so far, oldest first. */
    public static List<BranchEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
        }
    }

    /** Test hook: empties the logged-event list (statics survive between Robolectric tests). */
    public static void clearLoggedEvents() {
        synchronized (loggedEvents) {
            loggedEvents.clear();
        }
    }

    public String getEventName() {
        return eventName;
    }

    public boolean isStandardEvent() {
        return standardEvent;
    }

    public CurrencyType getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    /** Null when setRevenue was not called. */
    public Double getRevenue() {
        return revenue;
    }

    public Map<String, String> getCustomData() {
        return Collections.unmodifiableMap(customData);
    }

    @Override
    public String toString() {
        return "BranchEvent{" + eventName + ", currency=" + currency + ", revenue=" + revenue
                + ", description=" + description + ", customData=" + customData + "}";
    }
}
