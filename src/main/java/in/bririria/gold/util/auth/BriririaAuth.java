/*
 * Holds the current access token and its expiry for the whole process, and builds the two request
 * types. Each request it builds gets a listener that stores any newly issued token back here.
 * Expiry is System.currentTimeMillis() plus the server's validity, so validity is treated as
 * milliseconds: a validity of 3600000 received at time T gives an expiry of T + 3600000.
 */
package in.bririria.gold.util.auth;

import android.content.Context;

public class BriririaAuth {

    /*
     * Singleton
     * */

    private static BriririaAuth instance = null;

    private BriririaAuth() {

    }

    public static BriririaAuth getInstance() {
        if (instance == null) {
            instance = new BriririaAuth();
        }
        return instance;
    }

    /**
     * Expiry starts at 0, which is always in the past, so before any login every request treats
     * the token as expired.
     */
    private String accessToken = null;
    private long accessTokenValidity;

    public String getAccessToken() {
        return accessToken;
    }

    public void logout() {
        // Only the token is cleared; the stored expiry is left unchanged.
        accessToken = null;
    }

    public BriririaAuthenticatedRequest makeRequest(
            Context context,
            int verb,
            String url,
            Object data
    ) {
        // The request receives the token and expiry as they are now; a token that another request
        // stores later does not reach this one.
        return new BriririaAuthenticatedRequest(context, verb, url, data, accessToken, accessTokenValidity)
                .setOnAccessTokenGeneratedListener(new BriririaAuthenticatedRequest.OnAccessTokenGeneratedListener() {
                    @Override
                    public void onAccessTokenGenerated(String accessToken, int validity) {
                        BriririaAuth.this.accessToken = accessToken;
                        BriririaAuth.this.accessTokenValidity = System.currentTimeMillis() + validity;
                    }
                });
    }

    public BriririaAccessTokenRefreshRequest refreshAccessToken(
            Context context
    ) {
        return new BriririaAccessTokenRefreshRequest(context, accessToken, accessTokenValidity)
                .setOnAccessTokenGeneratedListener(new BriririaAccessTokenRefreshRequest.OnAccessTokenGeneratedListener() {
                    @Override
                    public void onAccessTokenGenerated(String accessToken, int validity) {
                        BriririaAuth.this.accessToken = accessToken;
                        BriririaAuth.this.accessTokenValidity = System.currentTimeMillis() + validity;
                    }
                });
    }
}
