/*
 * Gets a usable access token for the caller: an unexpired token passed in is handed back as is,
 * and otherwise the user is signed in silently with Google and the resulting ID token is posted to
 * the login endpoint to get a new one. Call setOnCompleteListener before start, because start does
 * nothing without a completion listener. The Google sign-in callback leads to handleSignInResult,
 * which runs the HTTP exchange on a new thread. Every listener call is posted through mainHandler,
 * so it runs on the main looper's thread. After a successful login, the optional
 * OnAccessTokenGeneratedListener also receives the token and the server's validity value, which
 * BriririaAuth stores.
 */
package in.bririria.gold.util.auth;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.util.ApiEndpoints;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BriririaAccessTokenRefreshRequest {

    /**
     * Receives the result: true with a token, or false with an empty string on any failure.
     */
    public interface OnCompleteListener {
        void onComplete(boolean success, String accessToken);
    }

    /**
     * Optional. It is told only of newly issued tokens, never when the cached token is reused.
     */
    public interface OnAccessTokenGeneratedListener {
        void onAccessTokenGenerated(String accessToken, int validity);
    }

    private OnCompleteListener onCompleteListener;
    private OnAccessTokenGeneratedListener onAccessTokenGeneratedListener;

    private Context context;
    private Handler mainHandler;

    /**
     * Token and its expiry in epoch milliseconds, compared against System.currentTimeMillis() in
     * start; both are fixed for the life of this request.
     */
    private final String accessToken;
    private final long accessTokenValidity;

    public BriririaAccessTokenRefreshRequest(
            Context context,
            String accessToken,
            long accessTokenValidity
    ) {
        this.context = context;
        // Handler on the main looper, so callbacks reach the listeners on the main thread even
        // when the work ran on a background thread.
        this.mainHandler = new Handler(context.getMainLooper());

        this.accessToken = accessToken;
        this.accessTokenValidity = accessTokenValidity;
    }

    public void start() {
        // With no one to report to, no sign-in or network call is made.
        if (onCompleteListener == null) return;

        // Example: an expiry of now + 1000 returns the cached token, while an expiry of 0 (never
        // set) or any past time falls through to a fresh login.
        if (accessTokenValidity > System.currentTimeMillis()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCompleteListener.onComplete(true, accessToken);
                }
            });
            return;
        }

        checkGoogleSignIn();
    }

    private void checkGoogleSignIn() {
        // The ID token is requested for the server's client ID, because the login endpoint
        // receives that token; silentSignIn tries to sign in without showing any UI.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        handleSignInResult(task);
                    }
                });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // A failed sign-in surfaces here as ApiException and is reported as false in the catch
            // below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = account.getIdToken();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on the new thread because makeRequest blocks on HttpURLConnection, and
                    // Android does not allow network calls on the main thread.
                    final InternalResponse loginResponse = makeRequest(new GoogleAuthLoginRequest(idToken));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null response means the connection or reading threw, and any
                                // status other than 200 also counts as failure; a parse error or a
                                // null parsed object lands in the catch and is reported as false.
                                if (loginResponse != null && loginResponse.code == 200) {
                                    LoginResponse response = new Gson().fromJson(loginResponse.response, LoginResponse.class);
                                    // The caller receives the token before the owner's token
                                    // listener stores it, since both run in this same posted task.
                                    onCompleteListener.onComplete(true, response.accessToken);
                                    if (onAccessTokenGeneratedListener != null)
                                        onAccessTokenGeneratedListener.onAccessTokenGenerated(response.accessToken, response.validity);
                                } else {
                                    onCompleteListener.onComplete(false, "");
                                }
                            } catch (Exception ex) {
                                onCompleteListener.onComplete(false, "");
                            }
                        }
                    });
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();

        } catch (ApiException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCompleteListener.onComplete(false, "");
                }
            });
        }
    }

    public BriririaAccessTokenRefreshRequest setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
        return this;
    }

    public BriririaAccessTokenRefreshRequest setOnAccessTokenGeneratedListener(OnAccessTokenGeneratedListener onAccessTokenGeneratedListener) {
        this.onAccessTokenGeneratedListener = onAccessTokenGeneratedListener;
        return this;
    }

    /**
     * Blocking POST of the request as JSON: returns the body with code 200, an empty body with any
     * other status, or null if anything throws, such as a bad URL, a connection failure or a read
     * error.
     */
    private InternalResponse makeRequest(GoogleAuthLoginRequest request) {
        //Code to make a webservice connection
        try {

            final URL url = new URL(ApiEndpoints.getLoginUrl());
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Platform", "android");
            conn.setRequestProperty("Version", String.valueOf(98));
            conn.setRequestProperty("Package-Name", "in.bririria.gold");

            // Bounds only the connection phase to 5 seconds; reading uses the connection's default
            // read timeout.
            conn.setConnectTimeout(5000);

            conn.setRequestProperty("Content-Type", "application/json");
            // Gson writes the fields of GoogleAuthLoginRequest, so the body carries provider
            // "google" and the idToken.
            String contents = new Gson().toJson(request);
            conn.setDoOutput(true);
            final DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
            printout.write(contents.getBytes("UTF8"));
            printout.close();

            if (conn.getResponseCode() == 200) {
                final InputStream in = conn.getInputStream();

                final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                final StringBuilder response = new StringBuilder();
                String line = null;
                // Lines are rejoined with a carriage return, so a body "a\nb" becomes "a\rb\r";
                // Gson skips this whitespace when parsing.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                reader.close();
                return new InternalResponse(response.toString(), 200);
            } else {
                // Only the status is kept for non-200 replies; the error body is not read.
                return new InternalResponse("", conn.getResponseCode());
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Status code plus body text; the body is read only for status 200 and is empty otherwise.
     */
    private class InternalResponse {

        public String response;
        public int code;

        InternalResponse(String response, int code) {
            this.response = response;
            this.code = code;
        }
    }

    private class GoogleAuthLoginRequest {
        String provider = "google";
        String idToken;

        GoogleAuthLoginRequest(String idToken) {
            this.idToken = idToken;
        }
    }

    /**
     * Target of Gson parsing of the login reply; only accessToken and validity are used in this
     * class.
     */
    private class LoginResponse {
        public String accessToken;
        public int validity;
        public boolean newUser;

        public boolean success;
        public String error;

        LoginResponse() {
            accessToken = null;
            newUser = false;
            success = false;
            error = "";
        }
    }
}
