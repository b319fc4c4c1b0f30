/*
 * Holds one user's profile, KYC status, bank details, coin balances, tickets, withdrawal limits
 * and insurance units, and extends BaseResponse. Most members are plain getters and setters. The
 * logic lies in the derived coin totals, the increment methods that change balances in place, the
 * language fallback and the insurance check, which all read the same fields the setters write.
 */
package in.bririria.gold.data.models.user;

import android.graphics.Bitmap;

import in.bririria.gold.data.models.misc.BaseResponse;

public class UserDetails extends BaseResponse {

    private long uid;
    private String username = "";
    private String name;
    private String avatarUrl;
    private String avatarUrlMin;
    /**
     * In-memory image kept apart from the two avatar URL fields; nothing in this class loads it
     * from them.
     */
    private Bitmap avatar;

    /**
     * kycStatus and bankDetails have no defaults and stay null until set.
     */
    private KYCStatus kycStatus;
    private RegisteredBankAccount bankDetails;

    private String email;
    private String phone;
    private boolean isAdmin;
    private boolean isBlocked;

    private String languagePreference;

    private String referralCode;
    private String referredBy;

    /**
     * Coin and ticket counters are boxed Integers defaulting to 0; pass non-null values to their
     * setters, because the sums and increments unbox these fields and throw NullPointerException
     * on null.
     */
    private Integer actualCoins = 0;
    private Integer bonusCoins = 0;
    private Integer addedCoins = 0;
    private Integer tickets = 0;

    /**
     * Both flags default to false until set.
     */
    private boolean isNewUser = false;
    private boolean isInactive = false;
    /**
     * Withdrawal bounds default to 10 and 10000; nothing in this class checks an amount against
     * them or keeps the minimum below the maximum.
     */
    private Integer minWithdrawal = 10;
    private Integer maxWithdrawal = 10000;
    private long createdOn = 0;
    /**
     * Username changes count as allowed until this flag is set false.
     */
    private boolean isUsernameChangeAllowed = true;

    /**
     * Starts at 0, so isInsured is false until units are added or set.
     */
    private Integer insuranceUnits = 0;
    private long lastTncAcceptTimestamp = 0; // last time the user accepted the terms and conditions

    /* getters */
    public long getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public String getPhone() {
        return phone;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public Integer getActualCoins() {
        return actualCoins;
    }

    public Integer getBonusCoins() {
        return bonusCoins;
    }

    public Integer getAddedCoins() {
        return addedCoins;
    }
    
    public Integer getTotalCoins() {
        // Sums all three balances, e.g. 50 actual, 20 bonus and 30 added give 100; Integer
        // addition wraps silently past Integer.MAX_VALUE.
        return actualCoins + bonusCoins + addedCoins;
    }

    public Integer getWalletCoins() {
        // Leaves out bonus coins: with the same 50, 20 and 30 the result is 80.
        return actualCoins + addedCoins;
    }

    public String getAvatarUrlMin() {
        return avatarUrlMin;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /* setters */
    public void setEmail(String e) {
        email = e;
    }

    public void setAdmin(boolean a) {
        isAdmin = a;
    }

    public void setBlocked(boolean b) {
        isBlocked = b;
    }

    public void setPhone(String p) {
        phone = p;
    }

    public void setReferralCode(String c) {
        referralCode = c;
    }

    public void setActualCoins(Integer s) {
        actualCoins = s;
    }

    public void setBonusCoins(Integer b) {
        bonusCoins = b;
    }

    public void setAddedCoins(Integer a) {
        addedCoins = a;
    }

    public void incrementActualCoins(Integer s) {
        // Adds in place, so a negative argument lowers the balance and a null argument throws on
        // unboxing; the other increment methods behave the same way.
        actualCoins += s;
    }

    public void incrementBonusCoins(Integer b) {
        bonusCoins += b;
    }

    public void incrementTickets(Integer t) { tickets += t; }

    public void incrementAddedCoins(Integer a) {
        addedCoins += a;
    }

    public void setUid(long u) {
        uid = u;
    }

    public void setUsername(String u) { username = u; }

    public void setName(String n) {
        name = n;
    }

    public void setReferredBy(String r) {
        referredBy = r;
    }

    public String getLanguagePreference() {
        // Falls back to "en" only for null; an empty string is returned as it is.
        if (languagePreference == null) {
            return "en";
        }

        return languagePreference;
    }

    public void setLanguagePreference(String s) {
        languagePreference = s;
    }

    public void setAvatarUrl(String u) {
        avatarUrl = u;
    }

    public void setAvatarUrlMin(String u) {
        avatarUrlMin = u;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public Integer getTickets() { return tickets; }

    public void setTickets(Integer tickets) { this.tickets = tickets; }

    public Integer getMinWithdrawal() {
        return minWithdrawal;
    }

    public void setMinWithdrawal(Integer minWithdrawal) {
        this.minWithdrawal = minWithdrawal;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = newUser;
    }

    public boolean isInactive() {
        return isInactive;
    }

    public void setInactive(boolean inactive) {
        isInactive = inactive;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public KYCStatus getKycStatus() {
        return kycStatus;
    }

    public void setKycStatus(KYCStatus kycStatus) {
        this.kycStatus = kycStatus;
    }

    public boolean getIsUsernameChangeAllowed() {
        return isUsernameChangeAllowed;
    }

    public void setIsUsernameChangeAllowed(boolean usernameChangeAllowed) {
        this.isUsernameChangeAllowed = usernameChangeAllowed;
    }

    public RegisteredBankAccount getBankDetails() {
        return bankDetails;
    }

    public void setBankDetails(RegisteredBankAccount bankDetails) {
        this.bankDetails = bankDetails;
    }

    public Integer getMaxWithdrawal() {
        return maxWithdrawal;
    }

    public void setMaxWithdrawal(Integer m) {
        this.maxWithdrawal = m;
    }

    public boolean isInsured() {
        // True only for a positive count, so zero and negative counts both read as uninsured;
        // throws if the units were set to null.
        return this.insuranceUnits > 0;
    }

    /**
     * Despite the "available" wording, this getter and its setter read and write the same
     * insuranceUnits counter that isInsured checks.
     */
    public Integer getAvailableInsuranceUnits() {
        return this.insuranceUnits;
    }

    public void incrementInsuranceUnits(int units) {
        // Adds in place, e.g. 2 units plus 3 gives 5; a negative value removes units.
        this.insuranceUnits += units;
    }

    public void setAvailableInsuranceUnits(Integer units) {
        this.insuranceUnits = units;
    }

    public long getLastTncAcceptTimestamp() {
        return lastTncAcceptTimestamp;
    }

    public void setLastTncAcceptTimestamp(long lastTncAcceptTimestamp) {
        this.lastTncAcceptTimestamp = lastTncAcceptTimestamp;
    }
}
