package in.bririria.gold.data.models.user;

/**
 * Number and OTP are stored unchanged; neither is checked here.
 */
public class VerifyOTPRequest {

    private String number;
    private String otp;

    public VerifyOTPRequest(String number, String otp) {
        this.number = number;
        this.otp = otp;
    }
}
