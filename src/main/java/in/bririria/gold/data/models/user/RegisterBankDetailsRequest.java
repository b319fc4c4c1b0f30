package in.bririria.gold.data.models.user;

/**
 * Bank account form body; values are stored as given (the form upper-cases them).
 */
public class RegisterBankDetailsRequest {

    private String accountHolderName;
    private String ifscCode;
    private String accountNumber;

    public RegisterBankDetailsRequest() {
    }

    public void setAccountHolderName(String accountHolderName) {
        this.accountHolderName = accountHolderName;
    }

    public void setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
