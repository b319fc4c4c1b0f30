package in.bririria.gold.data.models.user;

/**
 * A user's location as sent to the server, either from the geocoder (location check) or with only
 * the state filled in (KYC form). It is serialised by Gson, so it keeps plain strings and not the
 * android.location.Address it may be built from.
 */
public class Address {

    private String address;
    private String city;
    private String state;
    private String country;
    private String postalCode;

    public Address() {
    }

    /**
     * city, state and country are taken as given (the geocoder may return null for any of them);
     * the first address line and the postal code are copied from the geocoder result.
     */
    public Address(String city, String state, String country, android.location.Address geocodedAddress) {
        this.city = city;
        this.state = state;
        this.country = country;
        if (geocodedAddress != null) {
            this.address = geocodedAddress.getAddressLine(0);
            this.postalCode = geocodedAddress.getPostalCode();
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }
}
