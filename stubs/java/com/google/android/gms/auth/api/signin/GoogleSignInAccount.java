// Stand-in for Google Sign-In's account (no Google Play services here): the e-mail and ID token of
// the account that signed in. Made by GoogleSignIn from the account the run chose.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    /** The e-mail address; null unless the options asked for it (requestEmail). */
    public String getEmail() {
        return email;
    }

    /** The ID token for the server; null unless the options asked for it (requestIdToken). */
    public String getIdToken() {
        return idToken;
    }

    /** This account as seen by a client with the given options: unrequested fields are left out. */
    GoogleSignInAccount limitedTo(GoogleSignInOptions options) {
        return new GoogleSignInAccount(
                options.isEmailRequested() ? email : null,
                options.isIdTokenRequested() ? idToken : null);
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + email + "}";
    }
}
