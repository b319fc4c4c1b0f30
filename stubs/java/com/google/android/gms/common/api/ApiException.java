// Stand-in for Google Play services' ApiException (no Google Play services here): the failure of a
// Google API call, with its status code (see GoogleSignInStatusCodes for sign-in).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ApiException(int statusCode, String statusMessage) {
        super(statusCode + ": " + statusMessage);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
