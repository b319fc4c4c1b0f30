/*
 * Request payload of source, medium, campaign and a referrer string, built either from three
 * explicit values or from a parameter map.
 */
package in.bririria.gold.data.models.user;

import java.util.HashMap;

public class SetAttributionRequest {

    // fields
    private String source;
    private String medium;
    private String campaign;
    private String referrerString;

    // constructor
    public SetAttributionRequest(String source, String medium, String campaign) {
        this.source = source;
        this.medium = medium;
        this.campaign = campaign;
        // Explicit-values path sets the referrer to an empty string, never null.
        this.referrerString = "";
    }

    public SetAttributionRequest(HashMap<String, String> attrs, String referrerString) {
        this.referrerString = referrerString;
        // Each field is copied only when its utm_ key is present, so a missing key leaves it null;
        // attrs itself must not be null.
        if (attrs.containsKey("utm_source")) {
            this.source = attrs.get("utm_source");
        }
        if (attrs.containsKey("utm_medium")) {
            this.medium = attrs.get("utm_medium");
        }
        if (attrs.containsKey("utm_campaign")) {
            this.campaign = attrs.get("utm_campaign");
        }
    }
}
