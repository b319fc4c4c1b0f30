// Stand-in for Google Sign-In's entry point (no Google Play services here): keeps, per process,
// the account that has signed in and the account the run "chooses" on the sign-in screen.
//
// Hooks for a run or a test:
//   GoogleSignIn.setChosenAccount(email, idToken)  the account the user picks on the sign-in
//                                                  screen (stays until changed; null email = the
//                                                  user backs out, sign-in is cancelled)
//   GoogleSignIn.setSignedInAccount(email, idToken) as if that account had signed in earlier
//                                                  (null email = nobody signed in)
//   GoogleSignIn.getLastSignedInAccount(context)   the signed-in account, or null
//   GoogleSignIn.reset()                           nobody signed in, no account chosen
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Action of the intent returned by GoogleSignInClient.getSignInIntent(). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of that intent: the server client id passed to requestIdToken (absent if none). */
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    private static final Object lock = new Object();
    private static GoogleSignInAccount signedInAccount;
    private static GoogleSignInAccount chosenAccount;
    /** Options of the last sign-in screen started; they shape the account it hands back. */
    private static GoogleSignInOptions lastSignInOptions;

    private GoogleSignIn() {
    }

    // ---- hooks for a run or a test ----

    /**
     * Sets the account that the user picks on the sign-in screen: every later
     * getSignedInAccountFromIntent yields it (until changed) and marks it signed in. With a null
     * email no account is chosen and sign-in ends with SIGN_IN_CANCELLED.
     */
    public static void setChosenAccount(String email, String idToken) {
        synchronized (lock) {
            chosenAccount = email == null ? null : new GoogleSignInAccount(email, idToken);
        }
    }

    /**
     * Makes the given account the signed-in one, as if it had signed in earlier, so silentSignIn
     * succeeds with it. With a null email nobody is signed in.
     */
    public static void setSignedInAccount(String email, String idToken) {
        synchronized (lock) {
            signedInAccount = email == null ? null : new GoogleSignInAccount(email, idToken);
        }
    }

    /** Nobody signed in and no account chosen. */
    public static void reset() {
        synchronized (lock) {
            signedInAccount = null;
            chosenAccount = null;
            lastSignInOptions = null;
        }
    }

    // ---- the API the app calls ----

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The signed-in account (with all its fields), or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        synchronized (lock) {
            return signedInAccount;
        }
    }

    /**
     * The outcome of the sign-in screen, as a completed task: the chosen account (which is now
     * signed in), or ApiException(SIGN_IN_CANCELLED) when no account was chosen. The result
     * intent's contents are not needed; null is accepted.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        synchronized (lock) {
            if (chosenAccount == null) {
                return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED,
                        GoogleSignInStatusCodes.getStatusCodeString(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
            }
            signedInAccount = chosenAccount;
            GoogleSignInAccount account = lastSignInOptions == null
                    ? chosenAccount : chosenAccount.limitedTo(lastSignInOptions);
            return Tasks.forResult(account);
        }
    }

    // ---- used by GoogleSignInClient ----

    static Task<GoogleSignInAccount> silentSignIn(GoogleSignInOptions options) {
        synchronized (lock) {
            if (signedInAccount == null) {
                return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED,
                        GoogleSignInStatusCodes.getStatusCodeString(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
            }
            return Tasks.forResult(signedInAccount.limitedTo(options));
        }
    }

    static Intent signInIntent(GoogleSignInOptions options) {
        synchronized (lock) {
            lastSignInOptions = options;
        }
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (options.getServerClientId() != null)
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        return intent;
    }

    static Task<Void> signOut() {
        synchronized (lock) {
            signedInAccount = null;
        }
        return Tasks.forResult(null);
    }
}
