// Stand-in for Google Sign-In's client (no Google Play services here): silent sign-in succeeds only
// with the account that last signed in (process-wide state kept in GoogleSignIn); the sign-in
// intent leads nowhere by itself, the run picks the account with GoogleSignIn.setChosenAccount.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * Succeeds with the signed-in account; fails with ApiException(SIGN_IN_REQUIRED) when no
     * account has signed in.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.silentSignIn(options);
    }

    /**
     * The intent to start (for a result) to show the sign-in screen. It has action
     * GoogleSignIn.ACTION_SIGN_IN, no component, and carries the requested server client id in
     * extra GoogleSignIn.EXTRA_SERVER_CLIENT_ID. Any result intent handed back is then read by
     * GoogleSignIn.getSignedInAccountFromIntent.
     */
    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options);
    }

    /** Forgets the signed-in account; the task succeeds. */
    public Task<Void> signOut() {
        return GoogleSignIn.signOut();
    }
}
