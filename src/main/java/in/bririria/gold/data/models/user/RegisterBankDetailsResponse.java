/*
 * Response wrapping one RegisteredBankAccount with a getter and setter; the field has no default,
 * so getBankDetails returns null until it is set or deserialized.
 */
package in.bririria.gold.data.models.user;

import in.bririria.gold.data.models.misc.BaseResponse;

public class RegisterBankDetailsResponse extends BaseResponse {

    RegisteredBankAccount bankDetails;

    public RegisteredBankAccount getBankDetails() {
        return bankDetails;
    }

    public void setBankDetails(RegisteredBankAccount bankDetails) {
        this.bankDetails = bankDetails;
    }
}
