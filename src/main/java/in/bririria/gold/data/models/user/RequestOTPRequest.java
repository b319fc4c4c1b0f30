/*
 * Request payload holding a single number string, fixed by the constructor and exposed by no
 * getter.
 */
package in.bririria.gold.data.models.user;

public class RequestOTPRequest {

    private String number;

    public RequestOTPRequest(String number) {
        this.number = number;
    }
}
