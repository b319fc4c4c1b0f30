// Stand-in for Google Play services' Api descriptor (no Google Play services here): names an API
// added to a GoogleApiClient (only LocationServices.API exists here).
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
