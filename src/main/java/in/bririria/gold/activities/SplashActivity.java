/*
 * Runs the app's launch sequence. If the screen was started with a failed server check, it hands
 * off to a server-down screen. Otherwise it installs or updates the platform security provider,
 * loads the API base URLs, then fetches the user profile and remote configuration. Each step
 * starts the next from an async callback: updateSecurityProvider, then fetchApiUrls, then
 * setUserAndNavigate, then loadRemoteConfig. Most failures along the chain reveal the Google
 * sign-in panel, and a completed sign-in re-enters setUserAndNavigate. One progress-dialog field
 * is shared by showDialog and cancelDialog across all these steps.
 */
package in.bririria.gold.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.user.SelectLanguageActivity;
import in.bririria.gold.data.models.misc.RemoteConfig;
import in.bririria.gold.data.models.user.UserDetails;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.BriririaApiUrlFetcher;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * onActivityResult uses this code to tell a Google sign-in result apart from the Play services
     * error dialog's result.
     */
    private static final int RC_SIGN_IN = 1; // Request code for Google SignIn
    /**
     * Passed to the Play services error dialog; a result with this code sets
     * mRetryProviderInstall.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 2;
    BriririaApplication application;
    /**
     * Replaced by each showDialog call and released by cancelDialog, so only the most recent
     * dialog is tracked.
     */
    private CustomDialog mProgressDialog;
    private GoogleSignInClient googleSignInClient; // Google SignIn client object
    private RelativeLayout signInOptions;
    /**
     * Becomes true only when the user taps Google sign-in with the age box checked, and is passed
     * as the "tncAccepted" extra to whichever screen comes next.
     */
    private boolean tncAccepted = false;
    /**
     * Set on return from the Play services error dialog and consumed once in onPostResume to retry
     * the provider install.
     */
    private boolean mRetryProviderInstall;
    private CheckBox ageCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        application = (BriririaApplication) getApplicationContext();

        TextView tncTextView = findViewById(R.id.tncTextView);
        TextView privacyTextView = findViewById(R.id.privacyTextView);
        ageCheckBox = findViewById(R.id.ageCheckBox);
        // Starts checked, so sign-in is allowed unless the user unticks the box.
        ageCheckBox.setChecked(true);
        Typeface volterounded_semibold = Typeface.createFromAsset(getAssets(), "volterounded_semibold.otf");
        ageCheckBox.setTypeface(volterounded_semibold);
        signInOptions = findViewById(R.id.signInOptions);
        // Stays hidden until a user-info or config request fails and prepareSignInOptions shows
        // it.
        signInOptions.setVisibility(View.GONE);
        tncTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is read from application.remoteConfig at tap time, so it reflects
                // whatever config is loaded then; any exception from parsing or launching the
                // viewer is swallowed and the tap does nothing.
                final String tncURL = application.remoteConfig.tnc;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tncURL)));
                } catch (Exception ignored) {
                }
            }
        });
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String privacyURL = application.remoteConfig.privacy;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyURL)));
                } catch (Exception ignored) {
                }
            }
        });

        // A "purpose" of "server_check" with status false forwards a copy of the launching intent,
        // extras included, to ServerDownActivity and ends this screen before any network work; a
        // missing status counts as success.
        Intent intent = getIntent();
        String purpose = intent.getStringExtra("purpose");
        if (purpose != null) {
            if (purpose.equals("server_check")) {
                boolean isSuccess = intent.getBooleanExtra("status", true);
                if (!isSuccess) {
                    Intent serverDownIntent = new Intent(getIntent());
                    serverDownIntent.setComponent(new ComponentName(SplashActivity.this, ServerDownActivity.class));
                    startActivity(serverDownIntent);
                    finish();
                    return;
                }
            }
        }

        // Starts the async chain; nothing else in onCreate runs after it.
        updateSecurityProvider();

    }

    /**
     * Installs or updates the security provider asynchronously and continues to fetchApiUrls on
     * success. On failure, a user-resolvable error shows the Play services dialog first, and
     * cancelling that dialog brings up a retry/cancel prompt; other errors show the same prompt
     * directly. Retry runs this method again; cancel goes on to fetchApiUrls without the provider.
     */
    private void updateSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                fetchApiUrls();
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                if (availability.isUserResolvableError(errorCode)) {
                    // If the user acts on this dialog instead of cancelling it, control returns
                    // through onActivityResult with ERROR_DIALOG_REQUEST_CODE, and onPostResume
                    // then retries the install.
                    availability.showErrorDialogFragment(SplashActivity.this, errorCode, ERROR_DIALOG_REQUEST_CODE, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            CustomDialog dialog2 = new CustomDialog(SplashActivity.this, CustomDialog.NORMAL_TYPE);
                            dialog2.setContentText(getResources().getString(R.string.app_logo_dialog_message_1));
                            dialog2.setConfirmButton(getResources().getString(R.string.retry), new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog dialog) {
                                    dialog.dismiss();
                                    updateSecurityProvider();
                                }
                            });
                            dialog2.setCancelButton(getResources().getString(R.string.cancel), new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog dialog) {
                                    dialog.dismiss();
                                    fetchApiUrls();
                                }
                            });
                            // The prompt cannot be dismissed, so the user must choose either retry
                            // or continue.
                            dialog2.setCancelable(false);
                            dialog2.show();
                        }
                    });
                } else {
                    CustomDialog dialog = new CustomDialog(SplashActivity.this, CustomDialog.NORMAL_TYPE);
                    dialog.setContentText(getResources().getString(R.string.app_logo_dialog_message_1));
                    dialog.setConfirmButton(getResources().getString(R.string.retry), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            dialog.dismiss();
                            updateSecurityProvider();
                        }
                    });
                    dialog.setCancelButton(getResources().getString(R.string.cancel), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            dialog.dismiss();
                            fetchApiUrls();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Writes the fetched base URLs into static ApiEndpoints fields before the first user request.
     * On error the existing values are kept and the user fetch still goes ahead.
     */
    private void fetchApiUrls() {
        BriririaApiUrlFetcher urlFetcher = new BriririaApiUrlFetcher(this);
        urlFetcher.setOnCompleteListener(new BriririaApiUrlFetcher.OnCompleteListener() {
            @Override
            public void onComplete(BriririaApiUrlFetcher.ApiUrlResponse response) {
                // These static fields are global, so every later request sees the new values,
                // including the getUserInfoUrl call in setUserAndNavigate.
                ApiEndpoints.BASE_URL = response.data.BASE_URL;
                ApiEndpoints.BASE_GAMEPLAY_WS_URL = response.data.BASE_GAMEPLAY_WS_URL;
                ApiEndpoints.BASE_REALTIME_WS_URL = response.data.BASE_REALTIME_WS_URL;
                setUserAndNavigate();
            }

            @Override
            public void onError(int errorCode) {
                setUserAndNavigate();
            }
        });

        urlFetcher.fetchApiUrls();
    }

    /**
     * Called from onActivityResult after the Google sign-in screen returns, and first dismisses
     * the progress dialog opened when the button was tapped. getResult throws ApiException on
     * failure; its status-code text is shown as a toast and the sign-in panel is prepared again.
     * On success the user-info request is run again.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        cancelDialog();
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            account.getIdToken();
            setUserAndNavigate();
        } catch (ApiException e) {
            Toast.makeText(this, GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()), Toast.LENGTH_LONG).show();
            prepareSignInOptions();
        }
    }

    /**
     * Shows the progress dialog and GETs the user info through the authenticated request helper.
     * On SUCCESS with a successful UserDetails, it sets the Branch identity to the uid, stores the
     * details on the application and moves on to loadRemoteConfig, leaving the dialog open. Any
     * other outcome dismisses the dialog and shows the sign-in options: a server-reported error, a
     * parse exception or a non-success code.
     */
    private void setUserAndNavigate() {
        showDialog();
        application
                .briririaAuth
                .makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.getUserInfoUrl(), null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse authenticatedResponse) {
                        if (authenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                UserDetails userDetails = new Gson().fromJson(authenticatedResponse.response, UserDetails.class);
                                if (userDetails.isSuccess()) {
                                    // The user id becomes the Branch identity, tying later Branch
                                    // events to this user.
                                    Branch.getInstance().setIdentity(String.valueOf(userDetails.getUid()));
                                    application.userDetails = userDetails;
                                    loadRemoteConfig();
                                } else {
                                    Toast.makeText(SplashActivity.this, userDetails.getError(), Toast.LENGTH_LONG).show();
                                    cancelDialog();
                                    prepareSignInOptions();
                                }
                            } catch (Exception e) {
                                Toast.makeText(SplashActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                                cancelDialog();
                                prepareSignInOptions();
                            }
                        } else {
                            cancelDialog();
                            prepareSignInOptions();
                        }
                    }
                }).setOnSignUpListener(new BriririaAuthenticatedRequest.OnSignUpListener() {
            @Override
            public void onSignUp() {
                // Runs only when the request helper reports a sign-up, and logs a registration
                // event with "google" as the sign-up method.
                new BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION)
                        .addCustomDataProperty("sign_up_method", "google")
                        .logEvent(SplashActivity.this);
            }
        })
                .start();
    }

    /**
     * Builds a Google sign-in client that requests an ID token for the server client id plus the
     * email. It then shows the sign-in panel and binds the button again. Every failure path calls
     * this method, so the client and the listener are rebuilt each time.
     */
    private void prepareSignInOptions() {
        // Google Sign In Configuration
        googleSignInClient = GoogleSignIn.getClient(
                this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.server_client_id))
                        .requestEmail()
                        .build()
        );
        signInOptions.setVisibility(View.VISIBLE);
        findViewById(R.id.googleSignInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in starts only while the age box is checked; otherwise a toast asks the
                // user to confirm.
                if (ageCheckBox.isChecked()) {
                    showDialog();
                    googleSignIn();
                    tncAccepted = true;
                } else {
                    Toast.makeText(SplashActivity.this, getResources().getString(R.string.app_logo_toast_message_1), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // The install is not retried here but in onPostResume, once the activity has fully
            // resumed.
            mRetryProviderInstall = true;
        }
    }


    /**
     * Dismisses the tracked progress dialog if it is still showing, then clears the field, so a
     * second call does nothing. Exceptions from dismiss are swallowed.
     */
    void cancelDialog() {
        try {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Does nothing while the activity is finishing. Each call creates a new dialog and overwrites
     * the field, so an earlier dialog still on screen can no longer be dismissed through
     * cancelDialog.
     */
    void showDialog() {
        if (!isFinishing()) {
            mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
            mProgressDialog.setTitle(getResources().getString(R.string.signing_in));
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
            mProgressDialog.show();
        }
    }

    /**
     * The result comes back through onActivityResult with RC_SIGN_IN.
     */
    private void googleSignIn() {
        startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Requests the remote config and dismisses the progress dialog first.
     * ERROR_GOOGLE_SIGN_IN_REQUIRED restarts the app. On SUCCESS with a successful config, it
     * stores the config and marks it refreshed, then opens SelectLanguageActivity if no language
     * is saved, otherwise HomeActivity. Both paths pass tncAccepted and then finish this screen.
     * Every other outcome shows the sign-in options.
     */
    private void loadRemoteConfig() {
        application
                .briririaAuth
                .makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.getRemoteConfigUrl(), null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse authenticatedResponse) {
                        cancelDialog();
                        if(authenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(SplashActivity.this);
                        }else if (authenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                RemoteConfig remoteConfig = new Gson().fromJson(authenticatedResponse.response, RemoteConfig.class);
                                if (remoteConfig.isSuccess()) {
                                    final Intent intent;
                                    application.remoteConfig = remoteConfig;
                                    // The flag is set on the same object that was just stored on
                                    // the application, so it is visible there.
                                    remoteConfig.refreshed = true;
                                    if (!LocaleHelper.isLanguageSet(SplashActivity.this)) {
                                        intent = new Intent();
                                        // Marks the language screen as opened from this splash
                                        // flow.
                                        intent.putExtra("SplashActivity",true);
                                        intent.putExtra("tncAccepted", tncAccepted);
                                        intent.setComponent(new ComponentName(SplashActivity.this, SelectLanguageActivity.class));
                                        startActivity(intent);
                                    } else {
                                        // Copying the launching intent passes its extras and data
                                        // URI on to HomeActivity, and onNewIntent keeps that
                                        // intent current.
                                        Intent intent2 = new Intent(getIntent());
                                        intent2.putExtra("tncAccepted", tncAccepted);
                                        intent2.setComponent(new ComponentName(SplashActivity.this, HomeActivity.class));
                                        startActivity(intent2);
                                    }
                                    finish();
                                } else {
                                    prepareSignInOptions();
                                }
                            } catch (Exception e) {
                                prepareSignInOptions();
                            }
                        } else {
                            prepareSignInOptions();
                        }

                    }
                }).start();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including returns from the sign-in and Play services screens,
        // before super.onResume().
        Functions.checkServerStatus(this);
        super.onResume();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared afterwards, so a later resume does not retry the install again.
        if (mRetryProviderInstall) {
            updateSecurityProvider();
        }
        mRetryProviderInstall = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Branch session starts on every onStart with the current intent's data URI; the init
        // callback ignores both the params and any error.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any leftover progress dialog so it does not outlive the activity.
        cancelDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent means later getIntent calls use the newest launch intent,
        // both in onStart's Branch session and in the copy sent to HomeActivity.
        this.setIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This screen takes its resources from the context returned by LocaleHelper.onAttach,
        // wrapped before the base context is attached.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
