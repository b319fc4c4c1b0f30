/*
 * Lets the user pick between English ("en") and Hindi ("hi") and saves the choice to the server as
 * a user-details update. On start, the current preference from application.userDetails is
 * highlighted. Taps on the two options move the highlight and languageSelected, and the save
 * button posts that code. The code is persisted through LocaleHelper and copied onto userDetails,
 * and cached Globals data is dropped, only after the server accepts it and the user confirms the
 * success dialog. When launched with the "SplashActivity" extra the screen shows an intro and
 * continues to HomeActivity; otherwise it finishes with RESULT_OK.
 */
package in.bririria.gold.activities.user;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.data.models.user.UpdateUserDetailsRequest;
import in.bririria.gold.data.models.user.UpdateUserDetailsResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;

public class SelectLanguageActivity extends AppCompatActivity implements View.OnClickListener {

    BriririaApplication application;
    BriririaToolbar briririaToolbar;
    /**
     * Code sent on save; it is always "en" or "hi", since selectLanguage sets it to one of these
     * on start and on every option tap.
     */
    private String languageSelected = "en";
    /**
     * True only when launched with the "SplashActivity" extra; it decides whether back and a
     * confirmed save go on to HomeActivity or just finish.
     */
    private Boolean firstOpen = false;
    TextView introTextView, languageOption1TextView, languageOption2TextView;
    BorderedLayout languageOption1, languageOption2, saveButton;
    ImageView optionTick1, optionTick2;
    CustomDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        application = (BriririaApplication) getApplication();

        // Without user details the preference read at the end of this method is unavailable, so
        // the app is restarted and setup stops here, before any views are bound.
        if(application.userDetails == null){
            Functions.restartApp(this);
            return;
        }
        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.select_language_title))
                    .setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                // Outside the first open, back finishes without setting a result, so a caller
                // waiting for one gets RESULT_CANCELED; on first open it continues to the home
                // screen, as a confirmed save would.
                if(!firstOpen) {
                    closeActivity();
                } else {
                    navigateToUserHomeActivity();
                }
            }

        });

        introTextView=findViewById(R.id.introTextView);
        languageOption1 = findViewById(R.id.language_option_1);
        languageOption2 = findViewById(R.id.language_option_2);
        saveButton = findViewById(R.id.saveButton);
        languageOption1TextView = findViewById(R.id.language_option_1_text_view);
        languageOption2TextView = findViewById(R.id.language_option_2_text_view);
        optionTick1 = findViewById(R.id.option_tick_1);
        optionTick2 = findViewById(R.id.option_tick_2);

        languageOption1.setOnClickListener(this);
        languageOption2.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The intro is hidden by default and is shown only on first open below.
        introTextView.setVisibility(View.GONE);

        if(getIntent().hasExtra("SplashActivity")){
            firstOpen=true;
            introTextView.setVisibility(View.VISIBLE);
        }

        selectLanguage(application.userDetails.getLanguagePreference());
    }

    void closeActivity() {
        finish();
    }

    /**
     * Used after a confirmed save outside first open; the empty intent carries no data, only the
     * OK code.
     */
    void closeActivityWithResult() {
        setResult(RESULT_OK, new Intent());
        closeActivity();
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.language_option_1){
            selectLanguage("en");
        } else if(view.getId() == R.id.language_option_2){
            selectLanguage("hi");
        } else if(view.getId() == R.id.saveButton){
            updateLanguagePreference();
        }
    }

    /**
     * languageCode must not be null, since equals is called on it. Any value other than "en"
     * selects Hindi, so "fr" highlights option 2 and sets languageSelected to "hi". Exactly one
     * tick is shown, the chosen text gets the button colour and the other text gets the border
     * colour.
     */
    public void selectLanguage(String languageCode) {
        if(languageCode.equals("en")){
            languageSelected="en";
            languageOption1TextView.setTextColor(getResources().getColor(R.color.expired_tournament_card_button));
            languageOption2TextView.setTextColor(getResources().getColor(R.color.expired_tournament_card_border));
            optionTick1.setVisibility(View.VISIBLE);
            optionTick2.setVisibility(View.GONE);
        } else {
            languageSelected="hi";
            languageOption1TextView.setTextColor(getResources().getColor(R.color.expired_tournament_card_border));
            languageOption2TextView.setTextColor(getResources().getColor(R.color.expired_tournament_card_button));
            optionTick1.setVisibility(View.GONE);
            optionTick2.setVisibility(View.VISIBLE);
        }
    }

    private void navigateToUserHomeActivity() {
        // The launching intent is copied with its extras, including "SplashActivity" when present,
        // and only its target is changed to HomeActivity; this screen then finishes, so back does
        // not return to it.
        Intent intent = new Intent(getIntent());
        intent.setComponent(new ComponentName(this, HomeActivity.class));
        startActivity(intent);
        closeActivity();
    }

    public void updateLanguagePreference() {

        showDialog("Saving..");

        // The request carries the code held in languageSelected at the moment save is tapped.
        application.briririaAuth
                .makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getUserUpdateUrl(), new UpdateUserDetailsRequest("","",languageSelected))
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        // A sign-in-required code hands off to Functions.restartApp; any other
                        // non-success code, or a body Gson cannot parse, shows the generic error
                        // toast.
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(SelectLanguageActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                UpdateUserDetailsResponse result = new Gson().fromJson(response.response, UpdateUserDetailsResponse.class);

                                if (result.isSuccess()) {
                                    CustomDialog customDialog=new CustomDialog(SelectLanguageActivity.this, CustomDialog.SUCCESS_TYPE)
                                                    .setTitleText(getResources().getString(R.string.success))
                                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                        @Override
                                                        public void onClick(CustomDialog sDialog) {
                                                            // The preference is applied only here, on
                                                            // confirmation: it is persisted through LocaleHelper
                                                            // and copied onto userDetails, and the cached
                                                            // coinsInfo and banner list in Globals are dropped
                                                            // so they are not reused after the change, all
                                                            // before leaving the screen.
                                                            LocaleHelper.persist(SelectLanguageActivity.this, languageSelected);
                                                            application.userDetails.setLanguagePreference(languageSelected);
                                                            Globals.coinsInfo = null;
                                                            Globals.bannersArrayList.clear();
                                                            sDialog.dismiss();
                                                            if(firstOpen) {
                                                                navigateToUserHomeActivity();
                                                            } else {
                                                                closeActivityWithResult();
                                                            }
                                                        }
                                                    });
                                    // Not cancelable, so the OK button is the only way out, and
                                    // the steps above always run once the server has accepted the
                                    // change.
                                    customDialog.setCancelable(false);
                                    customDialog.show();
                                } else {
                                    new CustomDialog(SelectLanguageActivity.this, CustomDialog.ERROR_TYPE).setTitle(SelectLanguageActivity.this.getResources().getString(R.string.error))
                                            .setContentText(result.getError())
                                            .setConfirmButton(getResources().getString(R.string.retry), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog sDialog) {
                                                    sDialog.dismiss();
                                                    // Retry goes back through onClick and
                                                    // updateLanguagePreference, resending the current
                                                    // selection under a new progress dialog.
                                                    saveButton.callOnClick();
                                                }
                                            })
                                            .setCancelButton(getResources().getString(R.string.cancel), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog sDialog) {
                                                    sDialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(SelectLanguageActivity.this,getResources().getString(R.string.error_occurred),Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(SelectLanguageActivity.this,getResources().getString(R.string.error_occurred),Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();

    }

    /**
     * Each call builds and shows a new non-cancelable progress dialog and keeps only the latest
     * one in mProgressDialog.
     */
    void showDialog(String message) {
        mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        mProgressDialog.setTitle(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Dismisses only if the dialog is still showing, and clears the reference either way; a call
     * when none exists does nothing.
     */
    void cancelDialog() {
        if (mProgressDialog != null) {
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the progress dialog here keeps it from outliving the activity if the activity is
        // destroyed while a save is running. It also covers the early return in onCreate, where
        // mProgressDialog is still null.
        cancelDialog();
    }
}
