/*
 * Collects a bank account holder name, an IFSC code and an account number typed twice, and posts
 * them as an authenticated request to the user bank endpoint. The proceed button and the Done key
 * on the confirm field both run validateInputs first, which fills the shared bankDetails field,
 * and they call makeAddBankRequest, which sends that field, only when validation passes. A
 * progress dialog held in mProgressDialog is shown before the request and cleared when the request
 * completes. On a parsed successful response, the returned bank details are stored on the
 * application's userDetails and a success dialog closes the screen. Other outcomes show an error
 * dialog or a toast, and a sign-in-required code restarts the app.
 */
package in.bririria.gold.activities.user;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.user.RegisterBankDetailsRequest;
import in.bririria.gold.data.models.user.RegisterBankDetailsResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;

public class AddBankAccountActivity extends AppCompatActivity {

    BriririaApplication application;

    BriririaToolbar briririaToolbar;

    TextInputEditText holderNameEditText;
    TextInputEditText ifscEditText;
    TextInputEditText accountNumberEditText;
    TextInputEditText confirmNumberEditText;

    BorderedLayout proceedButton;

    /**
     * Rebuilt on every validateInputs call and read by makeAddBankRequest, so it only holds
     * complete data after validation has returned true.
     */
    RegisterBankDetailsRequest bankDetails;

    CustomDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_account);

        application = (BriririaApplication) getApplicationContext();
        // The success path later writes bank details onto userDetails, so a missing user sends the
        // app through a restart.
        if(application.userDetails==null){
            Functions.restartApp(AddBankAccountActivity.this);
        }

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar
                .setZInnerToolbar(getResources().getString(R.string.profile_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        finish();
                    }
                });

        holderNameEditText = findViewById(R.id.accountHolderNameTextView);
        ifscEditText = findViewById(R.id.ifscCodeTextView);
        accountNumberEditText = findViewById(R.id.accountNumberTextView);
        confirmNumberEditText = findViewById(R.id.confirmNumberTextView);

        proceedButton = findViewById(R.id.proceedButton);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateInputs()){
                    makeAddBankRequest();
                }
            }
        });

        // Only the first account number field is masked and given the asset font; the confirm
        // field shows its text, so the user can see what they retype.
        accountNumberEditText.setTypeface(Typeface.createFromAsset(getAssets(),"volterounded_semibold.otf"));
        accountNumberEditText.setTransformationMethod(new PasswordTransformationMethod());

        confirmNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true consumes the Done action even when validation fails; other editor
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(validateInputs()){
                        makeAddBankRequest();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Checks the fields in screen order and stops at the first failure with its own toast, so only
     * one error shows at a time. Because checking stops early, bankDetails may be only partly
     * filled on failure, which is why callers send it only on true. The checks reject only empty
     * text, so a field holding just a space passes.
     */
    public boolean validateInputs(){
        bankDetails = new RegisterBankDetailsRequest();

        if(holderNameEditText.getText().toString().isEmpty()){
            Toast.makeText(this,getResources().getString(R.string.account_form_error_name),Toast.LENGTH_SHORT).show();
            return false;
        }
        // Upper-casing normalises the values, so an entry like "abc0123" is sent as "ABC0123".
        bankDetails.setAccountHolderName(holderNameEditText.getText().toString().toUpperCase());

        if(ifscEditText.getText().toString().isEmpty()){
            Toast.makeText(this,getResources().getString(R.string.account_form_error_ifsc),Toast.LENGTH_SHORT).show();
            return false;
        }
        bankDetails.setIfscCode(ifscEditText.getText().toString().toUpperCase());

        if(accountNumberEditText.getText().toString().isEmpty() || confirmNumberEditText.getText().toString().isEmpty()){
            Toast.makeText(this,getResources().getString(R.string.account_form_error_account_number),Toast.LENGTH_SHORT).show();
            return false;
        }

        // Plain string equality, so "12345" and "12345 " count as a mismatch.
        if(!accountNumberEditText.getText().toString().equals(confirmNumberEditText.getText().toString())){
            Toast.makeText(this,getResources().getString(R.string.account_form_error_number_not_match),Toast.LENGTH_SHORT).show();
            return false;
        }
        // Upper-casing leaves a digits-only number unchanged.
        bankDetails.setAccountNumber(accountNumberEditText.getText().toString().toUpperCase());

        return true;
    }

    /**
     * Sends whatever bankDetails the last successful validateInputs built, so it must run after
     * that call.
     */
    public void makeAddBankRequest(){
        showDialog(getResources().getString(R.string.processing));

        application.briririaAuth.makeRequest(
                this,
                BriririaAuthenticatedRequest.HTTP_POST,
                ApiEndpoints.getUserBankUrl(),
                bankDetails)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(final BriririaAuthenticatedResponse authenticatedResponse) {
                        // Removes the progress dialog before any branch, so no outcome leaves the
                        // non-cancelable dialog on screen.
                        cancelDialog();
                        // A sign-in-required code means the session cannot make authenticated
                        // calls, so the app restarts instead of showing an error.
                        if(authenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(AddBankAccountActivity.this);
                        } else {
                            if (authenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                // A malformed body, or a parse that yields null, throws inside
                                // this block and ends in the generic error toast.
                                try {
                                    RegisterBankDetailsResponse bankDetailsResponse = new Gson()
                                            .fromJson(authenticatedResponse.response, RegisterBankDetailsResponse.class);
                                    if(bankDetailsResponse.isSuccess()){
                                        // Updates the in-memory user so other screens reading
                                        // application.userDetails see the new account without
                                        // another fetch.
                                        application.userDetails.setBankDetails(bankDetailsResponse.getBankDetails());

                                        new CustomDialog(AddBankAccountActivity.this, CustomDialog.SUCCESS_TYPE)
                                                .setTitle(getResources().getString(R.string.success))
                                                .setContentText(getResources().getString(R.string.account_request_received))
                                                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog customDialog) {
                                                        customDialog.dismiss();
                                                        // The screen closes only after the user confirms the
                                                        // success dialog.
                                                        finish();
                                                    }
                                                })
                                                .show();
                                    } else {
                                        // A parsed response that reports failure keeps the user on
                                        // the form and shows the server's error text so they can
                                        // correct it.
                                        new CustomDialog(AddBankAccountActivity.this, CustomDialog.ERROR_TYPE)
                                                .setTitle(getResources().getString(R.string.error))
                                                .setContentText(bankDetailsResponse.getError())
                                                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog customDialog) {
                                                        customDialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }

                                } catch(Exception exp){
                                    Toast.makeText(AddBankAccountActivity.this,getResources().getString(R.string.error_occurred),Toast.LENGTH_LONG).show();
                                }
                            } else{
                                // Any other error code from the authenticated request gets the
                                // same generic toast.
                                Toast.makeText(AddBankAccountActivity.this,getResources().getString(R.string.error_occurred),Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Creates a new dialog on each call and replaces the stored reference. Making it
     * non-cancelable stops the user from dismissing it while the request is in flight.
     */
    void showDialog (String title){
        mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        mProgressDialog.setTitle(title);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    void cancelDialog(){
        // Nulling the field after dismissal means a second call does nothing.
        if(mProgressDialog!=null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Passes the base context through LocaleHelper.onAttach before the activity uses it, so
        // resource lookups here go through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

}
