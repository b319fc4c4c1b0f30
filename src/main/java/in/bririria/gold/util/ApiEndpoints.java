/*
 * Builds the server URLs the app calls. Each getter joins a base field with a versioned path at
 * call time, so changing BASE_URL or a websocket base changes every later result. Many results are
 * templates whose %s slots are filled in order by String.format. A getter with two slots, such as
 * getMiniTournamentDetailsUrl, needs two arguments in that order.
 */
package in.bririria.gold.util;

public class ApiEndpoints {

    /**
     * These fields are public and not final, so reassigning one at run time changes every URL
     * built afterwards. Strings already built keep the old base.
     */
    public static String BASE_URL = "https://api.gameapp.example";
    public static String BASE_GAMEPLAY_WS_URL = "wss://gp.gameapp.example";
    public static String BASE_REALTIME_WS_URL = "wss://rt.gameapp.example";

    /**
     * No getter in this class reads AWS_API_URL, GCP_API_URL or SERVER_STATUS_URL; they are public
     * fields used as they stand.
     */
    public static String AWS_API_URL = "https://assets.gameapp.example/url.json";
    public static String GCP_API_URL = "https://functions.gameapp.example/apiUrl";
    public static String SERVER_STATUS_URL = "https://gameapp.example/serverstatus";
    /**
     * Has one %s slot for the icon name. For example, String.format(TOURNAMENT_CATEGORY_ICON_URL,
     * "quiz") ends in "/icons/quiz.png".
     */
    public static String TOURNAMENT_CATEGORY_ICON_URL = "https://cdn.gameapp.example/icons/%s.png";

    public static String getLoginUrl() {
        return BASE_URL + "/v1.0/auth/login";
    }

    public static String getUserInfoUrl() {
        return BASE_URL + "/v1.0/user/me";
    }

    public static String getUserCoinsUrl() {
        return BASE_URL + "/v1.0/user/me/coins";
    }

    public static String getMiniTournamentLobbyUrl() {
        return BASE_URL + "/v1.0/mini-tournament/%s/lobby";
    }

    public static String getBannersUrl() {
        return BASE_URL + "/v1.0/banner/%s";
    }

    public static String getMiniTournamentDetailsUrl() {
        // Has two %s slots. String.format(getMiniTournamentDetailsUrl(), "a", "b") ends in
        // "/v1.0/mini-tournament/a/b", so swapping the arguments swaps the path segments.
        return BASE_URL + "/v1.0/mini-tournament/%s/%s";
    }

    public static String getMiniTournamentLeaderboardUrl() {
        // The query is fixed at offset 0 and count 100, so only the first hundred entries are
        // requested. The other leaderboard getters work the same way.
        return BASE_URL + "/v1.0/mini-tournament/%s/%s/leaderboard?offset=0&count=100";
    }

    public static String getMiniTournamentReliveLeaderboardUrl() {
        return BASE_URL + "/v1.0/mini-tournament/%s/%s/relive/leaderboard?offset=0&count=100";
    }

    public static String getUserUpdateUrl() {
        // Returns the same string as getUserInfoUrl.
        return BASE_URL + "/v1.0/user/me";
    }

    public static String getUserKycUrl() {
        return BASE_URL + "/v1.0/user/me/kyc";
    }

    public static String getUserBankUrl() {
        return BASE_URL + "/v1.0/user/me/bankDetails";
    }

    public static String getPassbookUrl() {
        return BASE_URL + "/v1.0/user/me/passbook";
    }

    public static String getReferralUrl() {
        return BASE_URL + "/v1.0/user/me/referredBy";
    }

    public static String getContactsUrl() {
        return BASE_URL + "/v1.0/user/me/contacts";
    }

    public static String getLeaderboardUrl() {
        // Has no %s slot; both the path segment and the paging are fixed.
        return BASE_URL + "/v1.0/leaderboard/-1?offset=0&count=100";
    }

    public static String getCheckPaymentAvailabilityUrl() {
        return BASE_URL + "/v1.0/misc/checkPaymentAvailability";
    }

    public static String getRemoteConfigUrl() {
        return BASE_URL + "/v1.0/misc/getRemoteConfig";
    }

    public static String getWithdrawCoinsUrl() {
        return BASE_URL + "/v1.0/user/me/coins/actualCoins";
    }


    public static String getCashfreeClientHookUrl() {
        return BASE_URL + "/v1.0/payment/cashFreeClientHook";
    }

    public static String getCashfreeServerHookUrl() {
        return BASE_URL + "/v1.0/payment/cashFreeServerHook";
    }

    public static String getMobikwikClientHookUrl() {
        return BASE_URL + "/v1.0/payment/mobikwikClientHook";
    }

    public static String getMobikwikChecksumUrl() {
        return BASE_URL + "/v1.0/payment/mobikwikChecksum";
    }

    public static String getQuestionFactoryListTopicsUrl() {
        return BASE_URL + "/v1.0/topic/tournamentTopics/%s";
    }

    public static String getQuestionFactorySubmitQuestionUrl() {
        return BASE_URL + "/v1.0/questionfactory/me/questions";
    }

    /**
     * Returns the same string as getQuestionFactorySubmitQuestionUrl.
     */
    public static String getQuestionFactoryListQuestionsUrl() {
        return BASE_URL + "/v1.0/questionfactory/me/questions";
    }

    public static String getQuestionFactoryBannerUrl() {
        // Here the %s comes before the fixed questionfactory segment, while in getBannersUrl it
        // ends the path.
        return BASE_URL + "/v1.0/banner/%s/questionfactory";
    }

    public static String getAndroidTokenUrl() {
        return BASE_URL + "/v1.0/user/me/androidToken";
    }

    public static String getAttributionUrl() {
        return BASE_URL + "/v1.0/user/me/attribution";
    }

    public static String getMiniTournamentRegistrationUrl() {
        // Returns the same string as getMiniTournamentUserStatusUrl below.
        return BASE_URL + "/v1.0/mini-tournament/%s/%s/users/me";
    }

    public static String getMiniTournamentReliveQuestionsUrl() {
        return BASE_URL + "/v1.0/mini-tournament/%s/%s/relive/questions";
    }

    public static String getMiniTournamentReliveSetScoreUrl() {
        return BASE_URL + "/v1.0/mini-tournament/%s/%s/relive/me";
    }

    public static String getMiniTournamentReliveRankUrl() {
        return BASE_URL + "/v1.0/mini-tournament/%s/%s/relive/me/rank";
    }

    public static String getMiniTournamentUserStatusUrl() {
        return BASE_URL + "/v1.0/mini-tournament/%s/%s/users/me";
    }

    public static String getMiniTournamentScorecardUrl() {
        return BASE_URL + "/v1.0/mini-tournament/%s/%s/users/me/scorecard";
    }

    public static String getDemoQuizUrl() {
        return BASE_URL + "/v1.0/demo-quiz/%s/%s";
    }

    public static String getRequestOtpUrl() {
        return BASE_URL + "/v1.0/misc/requestOtp";
    }

    public static String getVerifyOtpUrl() {
        return BASE_URL + "/v1.0/misc/verifyOtp";
    }

    public static String getTimestampUrl() {
        return BASE_URL + "/v1.0/timestamp";
    }

    public static String getMiniTournamentGameplayWebsocketUrl() {
        // Uses the gameplay websocket base. The realtime getter below has the same path on
        // BASE_REALTIME_WS_URL, so the two differ only by host.
        return BASE_GAMEPLAY_WS_URL + "/v1.0/mini-tournament/websocket";
    }

    public static String getMiniTournamentRealtimeWebsocketUrl() {
        return BASE_REALTIME_WS_URL + "/v1.0/mini-tournament/websocket";
    }

    public static String getListCouponsUrl() {
        return BASE_URL + "/v1.0/user/me/coupons/%s";
    }

    public static String getValidateCouponUrl() {
        return BASE_URL + "/v1.0/user/me/coupons/%s/%s";
    }

    public static String getHelpTopicsUrl() {
        return BASE_URL + "/v1.0/misc/helpTopics/%s";
    }

    public static String getOnTournamentLobbyUrl() {
        return BASE_URL + "/v1.0/on-tournament/%s/lobby";
    }

    public static String getOnTournamentDetailsUrl() {
        return BASE_URL + "/v1.0/on-tournament/%s/%s";
    }

    public static String getOnTournamentLeaderboardUrl() {
        return BASE_URL + "/v1.0/on-tournament/%s/%s/leaderboard?offset=0&count=100";
    }

    public static String getOnTournamentRegistrationUrl() {
        // Returns the same string as getOnTournamentUserStatusUrl below.
        return BASE_URL + "/v1.0/on-tournament/%s/%s/users/me";
    }

    public static String getOnTournamentUserStatusUrl() {
        return BASE_URL + "/v1.0/on-tournament/%s/%s/users/me";
    }

    public static String getOnTournamentScorecardUrl() {
        // Has three %s slots, one more than the mini-tournament scorecard getter. The third slot
        // sits between "me" and "scorecard".
        return BASE_URL + "/v1.0/on-tournament/%s/%s/users/me/%s/scorecard";
    }

    public static String getOnTournamentGameplayWebsocketUrl() {
        // The on-tournament family has a gameplay socket getter only, with no realtime counterpart
        // in this class.
        return BASE_GAMEPLAY_WS_URL + "/v1.0/on-tournament/websocket";
    }

    public static String getCoinsInfoUrl() {
        return BASE_URL + "/v1.0/misc/coinsInfo/%s";
    }

    public static String getUserMiniTournamentsUrl() {
        // Has one %s slot after the mini-tournaments segment. getUserOnTournamentsUrl below has
        // the same shape.
        return BASE_URL + "/v1.0/user/me/mini-tournaments/%s";
    }

    public static String getUserOnTournamentsUrl() {
        return BASE_URL + "/v1.0/user/me/on-tournaments/%s";
    }

    public static String getListInsurancePacksUrl() {
        return BASE_URL + "/v1.0/user/me/insurance/%s";
    }

    public static String getPurchaseInsurancePackUrl() {
        return BASE_URL + "/v1.0/insurance/%s/%s/users/me";
    }

    public static String getHasInsuranceUrl() {
        return BASE_URL + "/v1.0/user/me/insuranceUnits";
    }

    public static String getUserTncAcceptUrl() {
        return BASE_URL + "/v1.0/user/me/lastTncAcceptTimestamp";
    }

    public static String getPaymentConfigUrl() {
        // The only getter on a v2.0 path; every other one uses v1.0.
        return BASE_URL + "/v2.0/payment/paymentOptions";
    }

    public static String getCashfreeTokenUrl() {
        return BASE_URL + "/v1.0/payment/cashFreeToken";
    }

    public static String getGetKycUrl() {
        return BASE_URL + "/v1.0/user/me/kyc/url";
    }

    //paytm webhook url
    public static String getPaytmWebhookUrl() {
        return BASE_URL + "/v1.0/payment/paytmWebhook";
    }

    //paytm transaction token url
    public static String getPaytmTransactionTokenUrl() {
        return BASE_URL + "/v1.0/payment/paytmTransactionToken";
    }

    //addAddress
    public static String getAddAddressesUrl() {
        return BASE_URL + "/v1.0/user/me/addAddress";
    }

    //rzpay
    public static String getRZPayOrderID() {
        // Returns only the endpoint URL string.
        return BASE_URL + "/v1.0/payment/razorpayOrderId";
    }

    public static String getRZPayHook() {
        return BASE_URL + "/v1.0/payment/razorpayPaymentSignature";
    }
}
