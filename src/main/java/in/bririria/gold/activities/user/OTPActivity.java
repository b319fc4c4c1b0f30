/*
 * Verifies a phone number in two steps. The user enters a ten-digit Indian mobile number, which is
 * checked locally and posted to the request-OTP endpoint. Once the server reports success, the
 * send panel is swapped for a verify panel, where the received code is entered and posted with the
 * same number to the verify endpoint. The number is held in a field between the two calls, so a
 * verify always follows a send. Both calls run through application.briririaAuth with a shared
 * progress dialog and the same handling of result codes, and a successful verify stores the number
 * on application.userDetails.
 */
package in.bririria.gold.activities.user;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.misc.BaseResponse;
import in.bririria.gold.data.models.user.RequestOTPRequest;
import in.bririria.gold.data.models.user.VerifyOTPRequest;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

public class OTPActivity extends AppCompatActivity {

    BriririaApplication application;
    BriririaToolbar briririaToolbar;
    TextView phoneHeaderTextView;
    TextView verifyHeaderTextView;
    EditText phoneEditText;
    EditText otpEditText;
    RelativeLayout phoneSubmitButton;
    RelativeLayout otpSubmitButton;
    RelativeLayout sendRelativeLayout;
    RelativeLayout verifyRelativeLayout;
    TextView phoneSubmitButtonTextView;
    TextView otpSubmitButtonTextView;
    /**
     * Full number with the +91 prefix, set by sendOtpListener before its format check;
     * showVerifyButton displays it and the verify request sends it, so both depend on a send
     * having run first.
     */
    String number;

    /**
     * Progress dialog shown while a request is in flight; it is null whenever none is shown, which
     * both showDialog and cancelDialog rely on.
     */
    CustomDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        application =  (BriririaApplication) getApplicationContext();

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.otp_title));
        briririaToolbar.setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                // Back in the toolbar just finishes the screen without setting any result.
                finish();
            }
        });

        phoneHeaderTextView = findViewById(R.id.phoneHeaderTextView);
        verifyHeaderTextView = findViewById(R.id.verifyHeaderTextView);

        phoneEditText = findViewById(R.id.phoneEditText);
        otpEditText = findViewById(R.id.otpEditText);

        phoneSubmitButton = findViewById(R.id.phoneSubmitButton);
        otpSubmitButton = findViewById(R.id.otpSubmitButton);

        sendRelativeLayout = findViewById(R.id.sendRelativeLayout);
        verifyRelativeLayout = findViewById(R.id.verifyRelativeLayout);

        phoneSubmitButtonTextView = findViewById(R.id.phoneSubmitButtonTextView);
        otpSubmitButtonTextView = findViewById(R.id.otpSubmitButtonTextView);

        phoneSubmitButton.setOnClickListener(sendOtpListener);
        otpSubmitButton.setOnClickListener(verifyOtpListener);
    }

    View.OnClickListener sendOtpListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The prefix is always prepended to what was typed, so the user enters only the ten
            // digits: "9876543210" becomes "+919876543210" and passes, while "+919876543210" typed
            // in full becomes "+91+919876543210" and fails, as does "5876543210" because the first
            // digit must be 6 to 9.
            number = "+91" + phoneEditText.getText().toString();
            // Indian mobile number: +91 followed by ten digits starting with 6-9
            if(!number.matches("^\\+91[6789][0-9]{9}$")) {
                new CustomDialog(OTPActivity.this, CustomDialog.ERROR_TYPE).setContentText(getResources().getString(R.string.otp_enter_valid_number)).setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog sDialog) {
                        sDialog.dismiss();
                    }
                }).show();
                // Returning here skips the request and leaves the send button clickable.
                return;
            }
            showDialog(getResources().getString(R.string.processing));

            // Disabled until onComplete so repeated taps cannot send overlapping requests; it is
            // re-enabled on every outcome.
            phoneSubmitButton.setClickable(false);
            application.briririaAuth
                    .makeRequest(OTPActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getRequestOtpUrl(), new RequestOTPRequest(number))
                    .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                        @Override
                        public void onComplete(BriririaAuthenticatedResponse response) {
                            // The dialog is closed and the button re-enabled before branching, so
                            // every path below leaves the screen usable again.
                            cancelDialog();
                            phoneSubmitButton.setClickable(true);
                            // A sign-in-required code hands off to Functions.restartApp instead of
                            // showing an error.
                            if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                Functions.restartApp(OTPActivity.this);
                            } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                try {
                                    // A body that fails to parse lands in the catch below with the
                                    // generic message, while a parsed body whose isSuccess is
                                    // false shows the server's own error text.
                                    BaseResponse result = new Gson().fromJson(response.response, BaseResponse.class);
                                    if (result.isSuccess()) {
                                        showVerifyButton();
                                    } else {
                                        Toast.makeText(OTPActivity.this, result.getError(), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e){
                                    Toast.makeText(OTPActivity.this,getResources().getString(R.string.error_occurred),Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(OTPActivity.this,getResources().getString(R.string.error_occurred),Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .start();
        }
    };

    /**
     * Swaps the send panel and button for the verify panel and button, and fills the header by
     * substituting the stored number, e.g. "+919876543210", into the otp_formatted_otp_sent_string
     * format.
     */
    private void showVerifyButton() {
        sendRelativeLayout.setVisibility(View.GONE);
        phoneSubmitButton.setVisibility(View.GONE);
        verifyRelativeLayout.setVisibility(View.VISIBLE);
        otpSubmitButton.setVisibility(View.VISIBLE);
        verifyHeaderTextView.setText(String.format(getResources().getString(R.string.otp_formatted_otp_sent_string), number));
    }

    View.OnClickListener verifyOtpListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String otp = otpEditText.getText().toString();
            // Accepts only 4 to 10 digits: "1234" passes, while "123", "12a4" and an empty field
            // show the error dialog.
            if(!otp.matches("^[0-9]{4,10}$")){
                new CustomDialog(OTPActivity.this, CustomDialog.ERROR_TYPE).setContentText(getResources().getString(R.string.otp_enter_valid_otp)).setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog sDialog) {
                        sDialog.dismiss();
                    }
                }).show();
                return;
            }

            showDialog(getResources().getString(R.string.processing));

            otpSubmitButton.setClickable(false);
            application.briririaAuth
                    .makeRequest(OTPActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getVerifyOtpUrl(), new VerifyOTPRequest(number,otp))
                    .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                        @Override
                        public void onComplete(BriririaAuthenticatedResponse response) {
                            cancelDialog();
                            otpSubmitButton.setClickable(true);
                            if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                Functions.restartApp(OTPActivity.this);
                            } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                try {
                                    BaseResponse result = new Gson().fromJson(response.response, BaseResponse.class);
                                    if (result.isSuccess()) {
                                        new CustomDialog(OTPActivity.this, CustomDialog.SUCCESS_TYPE)
                                                .setTitleText(getResources().getString(R.string.success))
                                                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog sDialog) {
                                                        sDialog.dismiss();
                                                        // onBackPressed runs only after the user confirms
                                                        // the success dialog.
                                                        onBackPressed();
                                                    }
                                                })
                                                .show();
                                        // This runs as soon as the dialog is shown, not when it is
                                        // confirmed, so the phone is recorded on userDetails even
                                        // if the dialog is left open.
                                        application.userDetails.setPhone(number);
                                    } else {
                                        Toast.makeText(OTPActivity.this, result.getError(), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(OTPActivity.this,getResources().getString(R.string.error_occurred),Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(OTPActivity.this,getResources().getString(R.string.error_occurred),Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .start();
        }
    };

    /**
     * Shows at most one progress dialog: a call while one is already showing is ignored, and its
     * message is not updated.
     */
    void showDialog(String message) {
        if(mProgressDialog == null) {
            mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
            mProgressDialog.setTitle(message);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Clears the reference after dismissing so the next showDialog builds a new dialog; a call
     * when none is shown does nothing.
     */
    void cancelDialog() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LocaleHelper.onAttach before the superclass attaches it,
        // so this activity resolves resources from the context that call returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
