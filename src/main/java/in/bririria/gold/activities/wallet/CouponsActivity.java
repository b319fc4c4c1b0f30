/*
 * Shows the coupons offered for a purchase amount passed in by the caller, and returns one that
 * the server accepts. onCreate reads the "amount" extra. It wires both the typed-code button and
 * the list's apply callback to validateCoupon, then calls getCoupons to fill the list. Both server
 * calls are POST requests made through application.briririaAuth. Each one shows a blocking
 * progress dialog held in the dialog field and clears it with cancelDialog in its completion
 * callback. A successful validation shows the coupon description and, once the user confirms,
 * finishes with RESULT_OK and the coupon as JSON.
 */
package in.bririria.gold.activities.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.CouponListAdapter;
import in.bririria.gold.data.models.wallet.Coupon;
import in.bririria.gold.data.models.wallet.ListCouponResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.ArrayList;

public class CouponsActivity extends AppCompatActivity {

    BriririaApplication application;
    /**
     * Purchase amount from the launching intent, and the source of both request bodies. onCreate
     * returns early when the extra is absent, so this is always set before any request is built.
     */
    Integer amount;
    EditText couponEditTextView;
    ImageView redeemCodeButton;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    CouponListAdapter couponListAdapter;

    /**
     * Current progress dialog. showDialog replaces it, and cancelDialog dismisses it and sets it
     * back to null.
     */
    CustomDialog dialog;

    BriririaToolbar briririaToolbar;
    /**
     * Backing list handed to the adapter when it is created. getCoupons later points both this
     * field and the adapter's field at the server's list.
     */
    ArrayList<Coupon> couponsList = new ArrayList<>();

    /**
     * True while a validation request is pending, so repeated taps do not start a second one. The
     * coupon list request does not check or set it.
     */
    boolean callInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the screen opens, even though it contains the code
        // EditText.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_coupons);

        application = (BriririaApplication) getApplicationContext();
        // Both requests read userDetails to get the language preference, so when no user is loaded
        // the app is sent back through restart.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.coupons_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                closeActivity();
            }
        });

        TextView amountTextView = findViewById(R.id.amountTextView);

        Intent intent = getIntent();
        // The extra is required: without it the activity finishes and returns before any input
        // wiring or request. A value of 0 or less hides the amount label but still loads the list,
        // and validateCoupon then refuses every code with the minimum-amount message.
        if (intent.hasExtra("amount")) {
            amount = intent.getIntExtra("amount", 0);
            if (amount > 0) {
                amountTextView.setText(String.format(
                        getResources().getString(R.string.coupons_formatted_amount_string),
                        amount
                ));
            } else {
                amountTextView.setVisibility(View.GONE);
            }
        } else {
            closeActivity();
            return;
        }

        couponEditTextView = findViewById(R.id.couponEditTextView);

        redeemCodeButton = findViewById(R.id.redeemCodeButton);
        redeemCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String couponCode = couponEditTextView.getText().toString();
                // An empty input is ignored without a message. The format checks happen in
                // validateCoupon.
                if (couponCode != null && !couponCode.isEmpty()) {
                    validateCoupon(couponCode);
                }
            }
        });

        recyclerView = findViewById(R.id.couponListRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Tapping apply on a listed coupon takes the same validation path as a typed code,
        // including the format and amount checks.
        couponListAdapter = new CouponListAdapter(this, couponsList, CouponListAdapter.LIST_TYPE_VERTICAL).setCallback(new CouponListAdapter.Callback() {
            @Override
            public void onApplyClick(Coupon coupon) {
                validateCoupon(coupon.getCode());
            }
        });
        recyclerView.setAdapter(couponListAdapter);

        getCoupons();
    }

    /**
     * Fetches the coupons offered for the current amount, with the language preference formatted
     * into the endpoint URL. The body carries amount * 10, so an amount of 50 posts 500, while
     * validateCoupon posts the amount unchanged. On success the parsed list replaces the adapter's
     * list and the whole list is redrawn. A server-side failure shows the server's error text, and
     * a parse or transport failure shows the generic loading error.
     */
    private void getCoupons() {
        showDialog(getResources().getString(R.string.loading));

        String url = String.format(
                ApiEndpoints.getListCouponsUrl(),
                application.userDetails.getLanguagePreference()
        );
        application.briririaAuth.makeRequest(
                this,
                BriririaAuthenticatedRequest.HTTP_POST,
                url,
                new CouponRequest(amount * 10)
        ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse result) {
                cancelDialog();
                // A sign-in-required result restarts the app instead of showing any message.
                if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(CouponsActivity.this);
                } else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        ListCouponResponse couponResponse = new Gson().fromJson(
                                result.response,
                                ListCouponResponse.class
                        );
                        if (couponResponse.isSuccess()) {
                            couponsList = couponResponse.getCoupons();
                            couponListAdapter.coupons = couponsList;
                            couponListAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(
                                    CouponsActivity.this,
                                    couponResponse.getError(),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(
                                CouponsActivity.this,
                                getResources().getString(R.string.error_occurred_loading),
                                Toast.LENGTH_LONG
                        ).show();
                    }

                } else {
                    Toast.makeText(
                            CouponsActivity.this,
                            getResources().getString(R.string.error_occurred_loading),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }).start();
    }

    /**
     * Checks the amount and the code format locally, then asks the server to validate the code for
     * this amount. Each local failure shows an error dialog and returns without sending a request.
     */
    private void validateCoupon(String couponCode) {
        if (amount<=0){
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.error))
                    .setContentText(getResources().getString(R.string.coupons_min_amount_validation))
                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // The code must start with an uppercase letter, followed by at least one uppercase letter
        // or digit, so the minimum length is two. "A1" and "SAVE10" pass, while "A", "a1" and
        // "1AB" fail.
        if (!couponCode.matches("^[A-Z]{1}[A-Z0-9]+$")) {
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.error))
                    .setContentText(getResources().getString(R.string.coupons_code_invalid))
                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // This check comes after the local checks, so invalid input still gets its dialog while a
        // request is pending. A valid code entered during a pending request is dropped without
        // feedback.
        if (callInProgress) {
            return;
        }

        callInProgress = true;

        showDialog(getResources().getString(R.string.coupons_validating));

        // The endpoint URL takes the language preference first and then the coupon code.
        String url = String.format(
                ApiEndpoints.getValidateCouponUrl(),
                application.userDetails.getLanguagePreference(),
                couponCode
        );
        application.briririaAuth.makeRequest(
                this,
                BriririaAuthenticatedRequest.HTTP_POST,
                url,
                new CouponRequest(amount)
        ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse result) {
                // Cleared before any branch, so every outcome, including sign-in and parse
                // failures, allows a new attempt.
                callInProgress = false;
                cancelDialog();
                if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(CouponsActivity.this);
                } else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        Coupon couponResponse = new Gson().fromJson(
                                result.response,
                                Coupon.class
                        );
                        // The response parses directly into a Coupon, and its success flag chooses
                        // between the success dialog and the error dialog.
                        if (couponResponse.isSuccess()) {

                            // Show the coupon description and return the coupon once confirmed
                            new CustomDialog(CouponsActivity.this, CustomDialog.SUCCESS_TYPE)
                                    .setTitleText(getResources().getString(R.string.success))
                                    .setContentText(couponResponse.getDescription())
                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog customDialog) {
                                            customDialog.dismiss();

                                            // Close activity
                                            closeActivityWithResult(couponResponse);
                                        }
                                    })
                                    .show();

                        } else {
                            new CustomDialog(CouponsActivity.this, CustomDialog.ERROR_TYPE)
                                    .setTitleText(getResources().getString(R.string.error))
                                    .setContentText(couponResponse.getError())
                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog customDialog) {
                                            customDialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(
                                CouponsActivity.this,
                                getResources().getString(R.string.coupons_validation_error),
                                Toast.LENGTH_LONG
                        ).show();
                    }

                } else {
                    Toast.makeText(
                            CouponsActivity.this,
                            getResources().getString(R.string.coupons_validation_error),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }).start();
    }

    /**
     * Serializes the accepted coupon with Gson under the "coupon" extra, so the caller can parse
     * it back into a Coupon. RESULT_OK is set before finishing so the caller receives it.
     */
    void closeActivityWithResult(Coupon coupon) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("coupon", new Gson().toJson(coupon));

        setResult(Activity.RESULT_OK, returnIntent);
        closeActivity();
    }

    void closeActivity() {
        finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    // Dialog
    void cancelDialog() {
        // Dismisses the dialog only if it is still showing, then drops the reference so a second
        // call does nothing. If dismissal throws, the activity finishes instead.
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * The progress dialog cannot be cancelled, so the user waits until the request callback calls
     * cancelDialog.
     */
    void showDialog(String title) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.show();
    }

    // JSON Objects

    class CouponRequest {
        /**
         * Gson serializes this object as the request body, giving a single amount field.
         */
        int amount = 0;

        public CouponRequest(int amount) {
            this.amount = amount;
        }
    }

    class CouponValidationRequest {
        Integer amount;

        public CouponValidationRequest(Integer amount) {
            this.amount = amount;
        }
    }

}
