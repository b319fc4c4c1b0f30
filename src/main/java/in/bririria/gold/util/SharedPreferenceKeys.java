/*
 * Key names for stored preferences. showWhatsNew carries the suffix _98, the same number sent as
 * the Version header by the URL fetcher, so changing the suffix yields a new key that starts
 * unset.
 */
package in.bririria.gold.util;

public class SharedPreferenceKeys {
    public static final String askForRating = "askForRating";
    public static final String isShared = "isShared";
    public static final String showWhatsNew = "showWhatsNew_98";
    public static final String showReferralCardView = "showReferralCardView";
    public static final String notificationSettings = "notificationSettings";
    public static final String isUserAttributionSet = "isUserAttributionSet";
    public static final String logTournamentWin = "logTournamentWin";
    public static final String showTabInfo = "showTabInfo";
    public static final String contactsOfferLastAsked = "contactsOfferLastAsked";
    public static final String isContactsOfferAvailed = "isContactsOfferAvailed";

}
