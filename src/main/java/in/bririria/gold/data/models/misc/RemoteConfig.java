/*
 * Holds configuration values as public fields, most of them strings, each initialized to a default
 * that stays in effect until the field is overwritten. The groups cover page links, referral links
 * and share texts, app update and download links, payment gateway labels and ids, and a few
 * numbers, flags and a list. Several fields start empty or at zero, so any reader has to handle
 * those values.
 */
package in.bririria.gold.data.models.misc;

import java.util.ArrayList;

public class RemoteConfig extends BaseResponse {
    public String faqs = "https://quizapp.example/faqs.html";
    public String privacy = "https://quizapp.example/privacy.html";
    public String tnc = "https://quizapp.example/gold/tnc.html";
    public String responsibleGaming = "https://quizapp.example/responsible-gaming.html";

    public String briririaReferralLink = "https://links.quizapp.example/referral";
    public String briririaGoldReferralLink = "https://links.quizapp.example/gold-referral";
    /**
     * Both referral texts contain the tokens %link and %code, which stay as literal text here; the
     * two defaults are identical.
     */
    public String referralText = "Download QuizApp at %link and win money for answering simple questions. Apply my referral code %code to get extra coins";
    public String referralTextWhatsapp = "Download QuizApp at %link and win money for answering simple questions. Apply my referral code %code to get extra coins";
    public String referralTextHeader = "Check out QuizApp";

    /**
     * The default has a {currentVersionCode} token in its query, which stays unreplaced in this
     * class.
     */
    public String briririaGoldAppUpdateUrl = "https://quizapp.example/gold?platform=android&cvc={currentVersionCode}";
    public String briririaGoldAppUpdateAvailableCheckUrl = "https://quizapp.example/quizappgold/latestversion";
    public String briririaGoldAppApkUrl = "https://storage.googleapis.com/quizapp-cdn/apk/QuizApp.apk";

    public String supportEmail = "support@quizapp.example";
    public String briririaGoldLink = "https://quizapp.example/gold";
    public String briririaLink = "https://play.google.com/store/apps/details?id=com.example.quizapp";
    public String referralImage = "";
    public String referralPolicyUrl = "";
    public String paymentPromoImage = "";

    /**
     * Starts false; nothing in this class sets it.
     */
    public boolean refreshed = false;
    public String coinsInfoUrl = "";
    public int ticketsForContacts = 0;
    public String externalTimeStampUrl = "https://functions.quizapp.example/timestamp";
    public int kycEligibilityMinActualCoins = 10;
    public String withdrawalRules = "";
    public String mobikwikGatewayText = "Mobikwik Wallet";
    public String paytmGatewayText = "Paytm Wallet";
    public String cashFreeGatewayText = "PayTM / UPI / Credit Card / Debit Card / NetBanking / Wallets";
    public String rzPayGatewayText = "Razorpay";
    public String briririaGoldAppUrl = "https://quizapp.example/download/QuizApp_Test.apk";
    public long tncLastUpdatedOn = 0;
    public String tncUpdateDialogText = "";
    public String cashfreeAppId = "";
    public String mobikwikMerchantId = "";
    public String insuranceInfoUrl = "";
    public String paytmMerchantId = "";
    /**
     * Starts as an empty list, not null, so it can be iterated without a null check.
     */
    public ArrayList<String> bannedStates = new ArrayList<>();
    public String razorpayKeyId = "";

}
