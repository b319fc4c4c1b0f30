package in.bririria.gold.data.models.user;

/**
 * The bank account the server has on file, as returned in the user details and after saving one.
 * The account number is shown as the server sends it.
 */
public class RegisteredBankAccount {

    private String accountNumber;
    private String bankName;

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankName() {
        return bankName;
    }
}
