/*
 * Request payload holding one referral code, set once by the constructor and never exposed through
 * a getter.
 */
package in.bririria.gold.data.models.user;

public class ActivateReferralRequest {

    // fields
    private String referralCode;

    // constructors
    public ActivateReferralRequest(String referralCode) {
        this.referralCode = referralCode;
    }
}
