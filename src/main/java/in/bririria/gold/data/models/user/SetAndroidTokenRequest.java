/*
 * Request payload pairing a token with a tokenId, both fixed at construction and exposed by no
 * getters.
 */
package in.bririria.gold.data.models.user;

public class SetAndroidTokenRequest {

    // fields
    private String token;
    private String tokenId;

    // constructor
    public SetAndroidTokenRequest(String token, String tokenId) {
        this.token = token;
        this.tokenId = tokenId;
    }
}
