// Stand-in for the Branch SDK's BRANCH_STANDARD_EVENT (io.branch.referral.util): only the events
// the app logs. Local stub.
package io.branch.referral.util;

public enum BRANCH_STANDARD_EVENT {
    COMPLETE_REGISTRATION,
    INITIATE_PURCHASE,
    PURCHASE,
    SPEND_CREDITS;

    public String getName() {
        return name();
    }
}
