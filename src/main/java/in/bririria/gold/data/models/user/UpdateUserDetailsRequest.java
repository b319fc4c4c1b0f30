/*
 * Request payload for username, name, language preference and an optional avatar; the
 * three-argument constructor leaves avatar null.
 */
package in.bririria.gold.data.models.user;

public class UpdateUserDetailsRequest {

    private String username;
    private String name;
    private String avatar = null;
    private String languagePreference;

    public UpdateUserDetailsRequest(String username, String name, String languagePreference) {
        this.username = username;
        this.name = name;
        this.languagePreference = languagePreference;
    }

    /**
     * Same as the three-argument form but also sets avatar; avatar is the last parameter, after
     * languagePreference, so callers must keep that order.
     */
    public UpdateUserDetailsRequest(String username, String name, String languagePreference, String avatar) {
        this.avatar = avatar;
        this.username = username;
        this.name = name;
        this.languagePreference = languagePreference;
    }
}
