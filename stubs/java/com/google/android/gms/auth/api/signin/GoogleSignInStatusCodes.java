// Stand-in for Google Sign-In's status codes (no Google Play services here): the codes carried by
// the ApiException of a failed sign-in, and their names for display.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {

    /** Silent sign-in is not possible: no account has signed in (or it has signed out). */
    public static final int SIGN_IN_REQUIRED = 4;
    /** Sign-in failed. */
    public static final int SIGN_IN_FAILED = 12500;
    /** The user left the sign-in screen without choosing an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            case SIGN_IN_FAILED:
                return "SIGN_IN_FAILED";
            case SIGN_IN_CANCELLED:
                return "SIGN_IN_CANCELLED";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
