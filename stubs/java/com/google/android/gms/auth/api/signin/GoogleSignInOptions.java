// Stand-in for Google Sign-In's options (no Google Play services here): which fields a sign-in
// hands back. Kept so that the ID token is only given when requestIdToken(serverClientId) was
// asked for, and so that a test can see the server client id the app used.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** Basic sign-in (no e-mail, no ID token unless requested on a Builder). */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String serverClientId;
    private final boolean emailRequested;

    private GoogleSignInOptions(String serverClientId, boolean emailRequested) {
        this.serverClientId = serverClientId;
        this.emailRequested = emailRequested;
    }

    /** The server client id given to requestIdToken, or null. */
    public String getServerClientId() {
        return serverClientId;
    }

    public boolean isIdTokenRequested() {
        return serverClientId != null;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.emailRequested = options.emailRequested;
        }

        public Builder requestIdToken(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty())
                throw new IllegalArgumentException("serverClientId must not be empty");
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            this.emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, emailRequested);
        }
    }
}
