/*
 * Sends one HTTP request to an API endpoint with a bearer access token, getting a token first when
 * needed, and reports a BriririaAuthenticatedResponse to the completion listener. start uses the
 * cached token if it is present and unexpired. A null or expired token, or a non-200 answer to the
 * authorized call, leads to Google silent sign-in, a login POST with the ID token, and one retry
 * of the same call with the new token. Network calls run on new threads, while every listener call
 * is posted through mainHandler to the main thread. A completion listener must be set before
 * start, which otherwise does nothing; the token and sign-up listeners are optional.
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

public class BriririaAuthenticatedRequest {

    /**
     * Receives the outcome: on success the response body, otherwise an empty body and one of the
     * error codes used below.
     */
    public interface OnCompleteListener {
        void onComplete(BriririaAuthenticatedResponse response);
    }

    /**
     * Called only after a fresh login, with the server's validity value. It is posted before the
     * completion callback, so the owner stores the token before the caller hears the result.
     */
    public interface OnAccessTokenGeneratedListener {
        void onAccessTokenGenerated(String accessToken, int validity);
    }

    /**
     * Called only when the login reply marks newUser, just before the token listener.
     */
    public interface OnSignUpListener {
        void onSignUp();
    }

    /**
     * Any verb other than HTTP_POST is sent as GET with no body.
     */
    public static final int HTTP_POST = 1;
    public static final int HTTP_GET = 2;

    private OnCompleteListener onCompleteListener;
    private OnAccessTokenGeneratedListener onAccessTokenGeneratedListener;
    private OnSignUpListener onSignUpListener;

    private Context context;
    private Handler mainHandler;

    private int verb;
    private String url;
    private Object data;

    private String accessToken;
    /**
     * Expiry in epoch milliseconds, checked against System.currentTimeMillis() in start.
     */
    private final long accessTokenValidity;

    /**
     * This constructor is package-private. BriririaAuth.makeRequest supplies the token, its expiry
     * and the listener that stores new tokens.
     */
    BriririaAuthenticatedRequest(
            Context context,
            int verb,
            String url,
            Object data,
            String accessToken,
            long accessTokenValidity
    ) {
        this.verb = verb;
        this.url = url;
        this.data = data;

        this.accessToken = accessToken;
        this.accessTokenValidity = accessTokenValidity;

        this.context = context;
        // Handler on the main looper; every listener call goes through it.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public void start() {
        // With no one to report to, no sign-in or network call is made.
        if (onCompleteListener == null) return;

        // Example: token "x" with an expiry of now + 60000 makes the call directly; a null token,
        // or an expiry of 0 or in the past, goes straight to sign-in without trying the old token.
        if (accessToken != null) {
            if (accessTokenValidity > System.currentTimeMillis()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the new thread and blocks until the response is read or an
                        // exception occurs.
                        final InternalResponse response = makeRequest(verb, url, accessToken, data);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null response means the request threw and is reported as
                                // ERROR_UNKNOWN with no retry; any other status than 200, such as
                                // 401 or 500, leads to one fresh login and retry.
                                if (response != null) {
                                    if (response.code == 200) {
                                        BriririaAuthenticatedResponse apiResponse = new BriririaAuthenticatedResponse(true, response.response, BriririaAuthenticatedResponse.SUCCESS);
                                        onCompleteListener.onComplete(apiResponse);
                                    } else {
                                        // Starts sign-in from the main thread; the login then runs
                                        // on its own new thread.
                                        checkGoogleSignIn();
                                    }
                                } else {
                                    BriririaAuthenticatedResponse apiResponse = new BriririaAuthenticatedResponse(false, "", BriririaAuthenticatedResponse.ERROR_UNKNOWN);
                                    onCompleteListener.onComplete(apiResponse);
                                }
                            }
                        });
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            } else {
                checkGoogleSignIn();
            }
        } else {
            checkGoogleSignIn();
        }
    }

    private void checkGoogleSignIn() {
        // The ID token is requested for the server's client ID, because the login endpoint
        // receives that token.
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
            // A failed silent sign-in surfaces as ApiException and is reported as
            // ERROR_GOOGLE_SIGN_IN_REQUIRED in the catch below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = account.getIdToken();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Login call without an Authorization header, since accessToken is null; the
                    // body is the provider plus the Google ID token.
                    final InternalResponse loginResponse = makeRequest(HTTP_POST, ApiEndpoints.getLoginUrl(), null, new GoogleAuthLoginRequest(idToken));

                    // A null response or any non-200 status here is reported as
                    // ERROR_BRIRIRIA_LOGIN_FAILED.
                    if (loginResponse != null && loginResponse.code == 200) {
                        LoginResponse response = new Gson().fromJson(loginResponse.response, LoginResponse.class);

                        // Posted before the data call starts. Because posts to one handler run in
                        // order, the sign-up and token listeners run before the completion
                        // listener.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (response.newUser && onSignUpListener != null)
                                    onSignUpListener.onSignUp();

                                if (onAccessTokenGeneratedListener != null)
                                    onAccessTokenGeneratedListener.onAccessTokenGenerated(response.accessToken, response.validity);
                            }
                        });

                        // The retry uses the new token directly on this same background thread;
                        // this instance's accessToken field is not updated.
                        final InternalResponse dataResponse = makeRequest(verb, url, response.accessToken, data);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On the retry, a null response and a non-200 status are both
                                // reported as ERROR_ENDPOINT, unlike the first attempt, which
                                // tells them apart.
                                if (dataResponse != null && dataResponse.code == 200) {
                                    BriririaAuthenticatedResponse apiResponse = new BriririaAuthenticatedResponse(true, dataResponse.response, BriririaAuthenticatedResponse.SUCCESS);
                                    onCompleteListener.onComplete(apiResponse);
                                } else {
                                    BriririaAuthenticatedResponse apiResponse = new BriririaAuthenticatedResponse(false, "", BriririaAuthenticatedResponse.ERROR_ENDPOINT);
                                    onCompleteListener.onComplete(apiResponse);
                                }
                            }
                        });

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                BriririaAuthenticatedResponse apiResponse = new BriririaAuthenticatedResponse(false, "", BriririaAuthenticatedResponse.ERROR_BRIRIRIA_LOGIN_FAILED);
                                onCompleteListener.onComplete(apiResponse);
                            }
                        });
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();

        } catch (ApiException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BriririaAuthenticatedResponse response = new BriririaAuthenticatedResponse(false, "", BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED);
                    onCompleteListener.onComplete(response);
                }
            });
        }
    }

    public BriririaAuthenticatedRequest setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
        return this;
    }

    public BriririaAuthenticatedRequest setOnAccessTokenGeneratedListener(OnAccessTokenGeneratedListener onAccessTokenGeneratedListener) {
        this.onAccessTokenGeneratedListener = onAccessTokenGeneratedListener;
        return this;
    }

    public BriririaAuthenticatedRequest setOnSignUpListener(OnSignUpListener onSignUpListener) {
        this.onSignUpListener = onSignUpListener;
        return this;
    }

    /**
     * Blocking call that returns the body with code 200, an empty body with any other status, or
     * null if anything throws, such as a bad URL, a connection failure or a read error.
     */
    private InternalResponse makeRequest(int verb, String url, String accessToken, Object data) {
        //Code to make a webservice connection
        try {

            final URL url_object = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) url_object.openConnection();
            conn.setRequestMethod(verb == HTTP_POST ? "POST" : "GET");

            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Platform", "android");
            conn.setRequestProperty("Version", String.valueOf(98));
            // The header is omitted when accessToken is null, as it is for the login call.
            if(accessToken != null)
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Package-Name", "in.bririria.gold");
            
            // Bounds only the connection phase to 5 seconds; reading uses the connection's default
            // read timeout.
            conn.setConnectTimeout(5000);

            // Only POST writes a body, and setDoOutput(true) has to come before getOutputStream,
            // which otherwise throws.
            if (verb == HTTP_POST) {
                conn.setRequestProperty("Content-Type", "application/json");
                // Gson serializes data as given; a null data object becomes the text null.
                String contents = new Gson().toJson(data);
                conn.setDoOutput(true);
                final DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.write(contents.getBytes("UTF8"));
                printout.close();
            }

            // For GET, getResponseCode is where the request is actually sent and the reply
            // awaited.
            if (conn.getResponseCode() == 200) {
                final InputStream in = conn.getInputStream();

                final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                final StringBuilder response = new StringBuilder();
                String line = null;
                // Lines are rejoined with a carriage return, so a body "a\nb" is delivered as
                // "a\rb\r".
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                reader.close();
                return new InternalResponse(response.toString(), 200);
            } else {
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

    /**
     * Serialized by Gson as the login request body: provider "google" and the Google ID token.
     */
    private class GoogleAuthLoginRequest {
        String provider = "google";
        String idToken;

        GoogleAuthLoginRequest(String idToken) {
            this.idToken = idToken;
        }
    }

    /**
     * Target of Gson parsing of the login reply; accessToken, validity and newUser are read here.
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
