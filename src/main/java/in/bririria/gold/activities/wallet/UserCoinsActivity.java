/*
 * Wallet screen that shows the user's coin balances, tickets and insurance state, and drives
 * top-ups, withdrawals and insurance pack purchases. A top-up starts in PaymentAmountDialog,
 * passes a server availability check and a gateway choice sheet, then runs one of four gateway
 * SDKs (Mobikwik, Paytm, Cashfree, Razorpay). Each gateway's success path ends with
 * updateCurrentCoins(true). The fields selectedInsurancePack, insuranceFlowCurrentPage and
 * insuranceFlowOtherPage carry a pending pack purchase across that round trip, so a top-up made
 * for a pack buys the pack once the refreshed balance covers it. Balances live in
 * application.userDetails and are redrawn by updateUIElements, which also runs on the local
 * userDetails-changed broadcast while the screen is resumed.
 */
package in.bririria.gold.activities.wallet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gocashfree.cashfreesdk.CFPaymentService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.CouponListAdapter;
import in.bririria.gold.data.models.misc.BaseResponse;
import in.bririria.gold.data.models.user.UserDetails;
import in.bririria.gold.data.models.wallet.CashfreeHookRequest;
import in.bririria.gold.data.models.wallet.CoinsInfoResponse;
import in.bririria.gold.data.models.wallet.CoinsWithdrawRequest;
import in.bririria.gold.data.models.wallet.CoinsWithdrawResponse;
import in.bririria.gold.data.models.wallet.Coupon;
import in.bririria.gold.data.models.wallet.InsurancePurchaseResponse;
import in.bririria.gold.data.models.wallet.InsuranceResponse;
import in.bririria.gold.data.models.wallet.ListCouponResponse;
import in.bririria.gold.data.models.wallet.PaymentAvailabilityResponse;
import in.bririria.gold.data.models.wallet.PaymentConfig;
import in.bririria.gold.data.models.wallet.PaymentHookResponse;
import in.bririria.gold.dialogs.BuyInsuranceDialog;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.dialogs.InfoDialog;
import in.bririria.gold.dialogs.PaymentAmountDialog;
import in.bririria.gold.dialogs.WithdrawalAmountDialog;
import in.bririria.gold.fragments.PaymentOptionsSheetFragment;
import in.bririria.gold.fragments.WithdrawOptionsSheetFragment;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.FirebaseUtils;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;
import in.bririria.mobikwiksdk.MKClientInterface;
import in.bririria.mobikwiksdk.MKPaymentService;

import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;

/**
 * Implements MKClientInterface to receive the Mobikwik SDK's outcome callbacks and
 * PaymentResultWithDataListener to receive Razorpay Checkout's. Cashfree results come back through
 * onActivityResult. Paytm results come back through its transaction callback object or
 * onActivityResult.
 */
public class UserCoinsActivity extends AppCompatActivity implements MKClientInterface, PaymentResultWithDataListener {

    TextView addCoinsTextView;
    RecyclerView couponsRecyclerView;
    TextView withdrawCoinsTextView;
    TextView actualCoinsHeaderTextView;
    TextView actualCoinsTextView;
    LinearLayout actualCoinsLayout;
    TextView totalCoinsHeaderTextView;
    TextView totalCoinsTextView;
    TextView addedCoinsHeaderTextView;
    TextView addedCoinsTextView;
    LinearLayout addedCoinsLayout;
    RelativeLayout addCoinsButton;
    RelativeLayout withdrawCoinsButton;
    /**
     * Starts with an empty list; getCoupons fills its coupons field from the cached or freshly
     * fetched ListCouponResponse and notifies it.
     */
    CouponListAdapter couponListAdapter;

    BriririaToolbar briririaToolbar;
    /**
     * Shared application object that holds the user details, the authenticated request helper, the
     * remote config and the coupon cache used throughout this screen.
     */
    BriririaApplication application;

    /**
     * The single progress dialog tracked by showProgressDialog and dismissed by cancelDialog; each
     * request that shows progress closes it first thing in its completion handler.
     */
    CustomDialog dialog;
    /**
     * Set when a pack was chosen in this screen's BuyInsuranceDialog; together with
     * insuranceFlowOtherPage it marks a pending pack purchase that updateCurrentCoins(true)
     * completes after a top-up.
     */
    Boolean insuranceFlowCurrentPage = false;
    /**
     * Set when the screen was opened with the topUpAndPurchase extra; it also makes
     * clearOrUpdateInsuranceFlow(true) finish the activity once the purchase succeeds.
     */
    Boolean insuranceFlowOtherPage = false;
    LinearLayout activeInsuranceBanner;
    BorderedLayout bannerBuyInsurance;
    /**
     * Gateway settings loaded by getPaymentConfig; null until that request succeeds, so the
     * gateway calls check for null and fall back to their own defaults.
     */
    PaymentConfig paymentConfig;
    BorderedLayout buyInsuranceButton;
    BorderedLayout transactionHistoryButton;

    /**
     * The pack being bought, held across the top-up round trip so updateCurrentCoins can retry the
     * purchase; clearOrUpdateInsuranceFlow resets it to null.
     */
    InsuranceResponse.InsurancePack selectedInsurancePack;
    LinearLayout safetyPackInfoLayout;
    /**
     * Local order id of the current Razorpay attempt, set in prepareRZPayOrder and sent again in
     * confirmRZPayTransaction, because the success callback carries only Razorpay's own ids.
     */
    String rzPayOrderId = null;
    /**
     * Kept so onActivityResult can hand the coupon picked in CouponsActivity back to whichever
     * amount dialog is open.
     */
    PaymentAmountDialog paymentAmountDialog;
    TextView ticketsTextView;
    RelativeLayout ticketLayout;
    TextView packNameTextView;
    TextView buyNowTextView;

    /**
     * Request code for CouponsActivity; onActivityResult matches it to route the picked coupon.
     */
    private int APPLY_COUPON_REQUEST = 24;
    /**
     * Request code handed to the Paytm TransactionManager; a result returning under it is read as
     * a Paytm response in onActivityResult.
     */
    private int PAYTM_GATEWAY_REQUEST = 0x6c;

    /**
     * Redraws balances when any local userDetails-changed broadcast arrives, including the one
     * updateCurrentCoins sends; registered only between onResume and onPause.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIElements();
        }
    };

    /**
     * Opens the help text for the tapped balance, chosen by view id. The only other view it is
     * attached to, safetyPackInfoLayout, gets the insurance text. Nothing happens until
     * getInfoStrings has cached Globals.coinsInfo.
     */
    View.OnClickListener showInfoListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Globals.coinsInfo != null) {
                if (view.getId() == R.id.addedCoinLayout) {
                    showInfoDialog(getResources().getString(R.string.play_money), Globals.coinsInfo.addedCoinsInfo, getResources().getDrawable(R.drawable.my_wallet_coin_1));
                } else if (view.getId() == R.id.actualCoinLayout) {
                    showInfoDialog(getResources().getString(R.string.winnings), Globals.coinsInfo.actualCoinsInfo, getResources().getDrawable(R.drawable.my_wallet_coin_2));
                } else if (view.getId() == R.id.ticketLayout) {
                    showInfoDialog(getResources().getString(R.string.tickets), Globals.coinsInfo.ticketsInfo, getResources().getDrawable(R.drawable.ticket));
                } else {
                    showInfoDialog(getResources().getString(R.string.insurance_safety_pack), Globals.coinsInfo.insuranceInfo, getResources().getDrawable(R.drawable.insurance));
                }

            }
        }
    };

    /**
     * Both the button and coupon cards lead to the same plain add-money dialog.
     */
    View.OnClickListener addCoinsListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPaymentDialog();
        }
    };

    View.OnClickListener withdrawCoinsListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showWithdrawalOptions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_coins);

        application = (BriririaApplication) getApplicationContext();
        // Without cached user details the screen cannot draw its balances, so the app is
        // restarted.
        if (application.userDetails == null) Functions.restartApp(this);

        addCoinsTextView = findViewById(R.id.addCoinsTextView);
        couponsRecyclerView = findViewById(R.id.couponsRecyclerView);
        withdrawCoinsTextView = findViewById(R.id.withdrawCoinsTextView);
        actualCoinsHeaderTextView = findViewById(R.id.actualCoinsHeaderTextView);
        actualCoinsTextView = findViewById(R.id.actualCoinsTextView);
        actualCoinsLayout = findViewById(R.id.actualCoinLayout);
        totalCoinsHeaderTextView = findViewById(R.id.totalCoinsHeaderTextView);
        totalCoinsTextView = findViewById(R.id.totalCoinsTextView);
        addedCoinsHeaderTextView = findViewById(R.id.addedCoinsHeaderTextView);
        addedCoinsTextView = findViewById(R.id.addedCoinsTextView);
        addedCoinsLayout = findViewById(R.id.addedCoinLayout);
        addCoinsButton = findViewById(R.id.addCoinsButton);
        withdrawCoinsButton = findViewById(R.id.withdrawCoinsButton);
        ticketsTextView = findViewById(R.id.ticketsTextView);
        ticketLayout = findViewById(R.id.ticketLayout);
        transactionHistoryButton = findViewById(R.id.transactionHistoryButton);
        bannerBuyInsurance = findViewById(R.id.bannerBuyInsurance);
        activeInsuranceBanner = findViewById(R.id.activeInsuranceBanner);
        packNameTextView = findViewById(R.id.packNameTextView);
        safetyPackInfoLayout = findViewById(R.id.safetyPackInfoLayout);
        buyNowTextView = findViewById(R.id.buyNowTextView);
        buyInsuranceButton = findViewById(R.id.buyInsuranceButton);

        bannerBuyInsurance.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInsuranceDialog();
            }
        });
        buyInsuranceButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInsuranceDialog();
            }
        });
        transactionHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SINGLE_TOP reuses the transaction list if it is already on top instead of
                // stacking a second copy.
                Intent intent = new Intent(UserCoinsActivity.this, TransactionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                UserCoinsActivity.this.startActivity(intent);
            }
        });


        briririaToolbar = findViewById(R.id.ztoolbar);

        // The extra text shows the total coins at creation; updateUIElements later overwrites the
        // toolbar sub text with the rupee string for the same total.
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.my_wallet_title)).setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        }).setExtraText(String.valueOf(application.userDetails.getTotalCoins()), getResources().getString(R.string.my_wallet_total));

        // Coupons scroll in a horizontal strip; setHasFixedSize tells RecyclerView that content
        // changes do not resize the view itself.
        LinearLayoutManager couponsLayoutManager = new LinearLayoutManager(this);
        couponsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        couponsRecyclerView.setHasFixedSize(true);
        couponsRecyclerView.setLayoutManager(couponsLayoutManager);

        // Tapping Apply on a card only opens the add-money dialog; the coupon argument is not used
        // here.
        couponListAdapter = new CouponListAdapter(this, new ArrayList<Coupon>(), CouponListAdapter.LIST_TYPE_HORIZONTAL)
                .setCallback(new CouponListAdapter.Callback() {
                    @Override
                    public void onApplyClick(Coupon coupon) {
                        showPaymentDialog();
                    }
                });
        couponsRecyclerView.setAdapter(couponListAdapter);

        // All four info layouts share one listener that switches on the view id.
        addedCoinsLayout.setOnClickListener(showInfoListener);
        actualCoinsLayout.setOnClickListener(showInfoListener);
        ticketLayout.setOnClickListener(showInfoListener);
        safetyPackInfoLayout.setOnClickListener(showInfoListener);
        addCoinsButton.setOnClickListener(addCoinsListener);
        withdrawCoinsButton.setOnClickListener(withdrawCoinsListener);

        // getInfoStrings, getCoupons and getPaymentConfig run in the background. updateUIElements
        // draws the cached user at once, and updateCurrentCoins(false) redraws when fresh details
        // arrive without touching any pack flow.
        getInfoStrings();
        updateUIElements();
        updateCurrentCoins(false);
        getCoupons();
        getPaymentConfig();

        if (getIntent() != null) {
            // showPaymentDialog opens the plain add-money dialog. topUpAndPurchase instead carries
            // the coin shortfall for a pack chosen on another screen, plus display text and the
            // pack as JSON.
            if (getIntent().hasExtra("showPaymentDialog") && getIntent().getBooleanExtra("showPaymentDialog", false)) {
                showPaymentDialog();
            } else if (getIntent().hasExtra("topUpAndPurchase")) {
                int purchaseAmount = getIntent().getIntExtra("topUpAndPurchase",0);
                String purchaseInfo = getIntent().getStringExtra("paymentInfo");
                String selectedPackString = getIntent().getStringExtra("selectedInsurancePack");
                // The pack is rebuilt from JSON with Gson because updateCurrentCoins needs it
                // later to retry the purchase.
                selectedInsurancePack = new Gson().fromJson(selectedPackString, InsuranceResponse.InsurancePack.class);
                // Starting the other-page flow means a successful top-up buys this pack and then
                // closes this screen.
                insuranceFlowOtherPage = true;
                showPaymentDialogWithAmount(purchaseAmount, purchaseInfo);
            }
        }
    }

    /**
     * Reloads the user from the server and stores it on the application. With isInsuranceFlow true
     * and a pending pack, it then buys the pack if the new wallet balance covers it, or else drops
     * the flow. Example: pack 150 with a wallet of 160 triggers the purchase; with 140 the flow is
     * cleared.
     */
    private void updateCurrentCoins(boolean isInsuranceFlow) {

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.getUserInfoUrl(), null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        // A sign-in error restarts the app instead of showing an error.
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                UserDetails userDetails = new Gson().fromJson(response.response, UserDetails.class);
                                if (userDetails.isSuccess()) {
                                    application.userDetails = userDetails;
                                    // Redrawing directly before broadcasting keeps this screen
                                    // current even while its receiver is unregistered.
                                    updateUIElements();
                                    // Any registered receiver redraws from the new details; while
                                    // resumed, this activity's own receiver fires too and repeats
                                    // updateUIElements.
                                    Intent intent = new Intent("userDetails-changed");
                                    LocalBroadcastManager.getInstance(UserCoinsActivity.this).sendBroadcast(intent);
                                    // Only refreshes that follow a confirmed top-up pass true. The
                                    // flags and the pack must still be set, and any cancel or
                                    // failure clears them first.
                                    if (isInsuranceFlow && (insuranceFlowOtherPage || insuranceFlowCurrentPage) &&
                                            selectedInsurancePack != null) {

                                        if (selectedInsurancePack.getAmount() <= application.userDetails.getWalletCoins()) {
                                            purchaseInsurancePacks(selectedInsurancePack);
                                        } else {
                                            clearOrUpdateInsuranceFlow(false);
                                        }
                                    }
                                } else {
                                    // A server-side failure shows the server's error text and
                                    // leaves any pack flow as it was.
                                    Toast.makeText(UserCoinsActivity.this, userDetails.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                // A body Gson cannot parse ends here with the same generic message
                                // as a transport error.
                                Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.my_wallet_error_1), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.my_wallet_error_1), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    /**
     * Draws all balances from application.userDetails through Functions.CoinsToRupeeString. The
     * toolbar shows getTotalCoins, while totalCoinsTextView shows getWalletCoins, which is the
     * figure pack purchases are checked against.
     */
    private void updateUIElements() {

        // The toolbar line runs only when briririaToolbar has been set.
        if (briririaToolbar != null) {
            briririaToolbar.getSubText().setText(Functions.CoinsToRupeeString(application.userDetails.getTotalCoins()));
        }
        actualCoinsTextView.setText(Functions.CoinsToRupeeString(application.userDetails.getActualCoins()));
        totalCoinsTextView.setText(Functions.CoinsToRupeeString(application.userDetails.getWalletCoins()));
        addedCoinsTextView.setText(Functions.CoinsToRupeeString(application.userDetails.getAddedCoins()));
        // Tickets show only for a positive count; zero or less hides the whole ticket row.
        if (application.userDetails.getTickets() > 0) {
            ticketLayout.setVisibility(View.VISIBLE);
            ticketsTextView.setText(String.valueOf(application.userDetails.getTickets()));
        } else {
            ticketLayout.setVisibility(View.GONE);
        }

        // The insurance banner follows isInsured on every redraw.
        updateInsuranceLayout(application.userDetails.isInsured());
    }

    /**
     * Fetches the help texts in the user's language and caches them in Globals.coinsInfo, so later
     * calls skip the request. A malformed body is ignored, transport errors show nothing, and the
     * info taps stay silent until a load succeeds.
     */
    private void getInfoStrings() {

        if (Globals.coinsInfo == null) {
            String getUrl = String.format(ApiEndpoints.getCoinsInfoUrl(), application.userDetails.getLanguagePreference());
            application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, getUrl, null)
                    .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                        @Override
                        public void onComplete(BriririaAuthenticatedResponse response) {
                            if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                Functions.restartApp(UserCoinsActivity.this);
                            } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                try {
                                    CoinsInfoResponse coinsInfoResponse = new Gson().fromJson(response.response, CoinsInfoResponse.class);
                                    if (coinsInfoResponse.isSuccess()) {
                                        // Cached statically so the texts load once for the whole
                                        // process rather than per screen.
                                        Globals.coinsInfo = coinsInfoResponse.getCoinsInfo();
                                    } else {
                                        Toast.makeText(UserCoinsActivity.this, coinsInfoResponse.getError(), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Shows a help dialog with a title, text and icon.
     */
    private void showInfoDialog(String title, String content, Drawable icon) {
        InfoDialog infoDialog = new InfoDialog(this)
                .setTitle(title)
                .setInfoText(content)
                .setDialogImage(icon);
        // The window gravity is set before show so the dialog opens anchored at the top.
        infoDialog.getWindow().setGravity(Gravity.TOP);
        infoDialog.show();
    }

    /**
     * Opens the plain add-money dialog. Applying a coupon goes out to CouponsActivity with the
     * current amount and comes back through onActivityResult. Proceeding starts the availability
     * check with the chosen amount and coupon.
     */
    private void showPaymentDialog() {

        paymentAmountDialog = new PaymentAmountDialog(this, PaymentAmountDialog.DIALOG_TYPE_ADD_MONEY)
                .setApplyCouponCallback(new PaymentAmountDialog.ApplyCouponCallback() {
                    @Override
                    public void onApplyCouponClick(int totalAmount) {
                        Intent intent = new Intent(UserCoinsActivity.this, CouponsActivity.class);
                        intent.putExtra("amount", totalAmount);
                        // The result returns under APPLY_COUPON_REQUEST and reaches this dialog
                        // through the paymentAmountDialog field.
                        startActivityForResult(intent, APPLY_COUPON_REQUEST);
                    }
                })
                .setProceedToPayCallback(new PaymentAmountDialog.ProceedToPayCallback() {
                    @Override
                    public void onProceedToPayClick(String paymentAmount, String couponId) {
                        checkPaymentAvailability(paymentAmount, couponId);
                    }
                });
        paymentAmountDialog.show();
    }

    /**
     * Lists withdrawal modes in a bottom sheet; picking one closes the sheet and opens
     * WithdrawalAmountDialog for that mode.
     */
    public void showWithdrawalOptions() {

        WithdrawOptionsSheetFragment withdrawOptionsFragment = new WithdrawOptionsSheetFragment();
        withdrawOptionsFragment.setCallback(new WithdrawOptionsSheetFragment.OptionCallback() {
            @Override
            public void onOptionClick(String mode) {
                withdrawOptionsFragment.dismiss();
                WithdrawalAmountDialog withdrawalAmountDialog = new WithdrawalAmountDialog(UserCoinsActivity.this);
                withdrawalAmountDialog.setMode(mode);
                withdrawalAmountDialog.show();
            }
        });
        withdrawOptionsFragment.show(getSupportFragmentManager(), withdrawOptionsFragment.getTag());
    }

    /**
     * Asks the server whether payments are open before showing gateways. Every outcome other than
     * available clears a pending pack flow, so a later top-up will not buy a pack. amount and
     * couponCode pass through unchanged to the gateway sheet.
     */
    public void checkPaymentAvailability(final String amount, final String couponCode) {

        showProgressDialog(getResources().getString(R.string.processing));
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.getCheckPaymentAvailabilityUrl(), null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        // The progress dialog is closed first in every outcome.
                        cancelDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                PaymentAvailabilityResponse availabilityResponse = new Gson().fromJson(response.response, PaymentAvailabilityResponse.class);
                                if (availabilityResponse.isSuccess()) {
                                    // isSuccess means the server answered the request; isAvailable
                                    // is the answer itself, and when false the server's message is
                                    // shown.
                                    if (availabilityResponse.isAvailable()) {
                                        showBottomSheetDialogFragment(amount, couponCode);
                                    } else {
                                        clearOrUpdateInsuranceFlow(false);
                                        CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.NORMAL_TYPE)
                                                .setContentText(availabilityResponse.getMessage())
                                                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog dialog) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        customDialog.show();
                                    }
                                } else {
                                    clearOrUpdateInsuranceFlow(false);
                                    Toast.makeText(UserCoinsActivity.this, availabilityResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                clearOrUpdateInsuranceFlow(false);
                                Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            clearOrUpdateInsuranceFlow(false);
                            Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    /**
     * Presents the gateway options and routes the choice. UPI first needs at least one UPI app,
     * then uses whichever gateway paymentConfig.getUpi() names, cashfree or razorpay. With no
     * config loaded or another value, that choice does nothing. Cancelling the sheet drops any
     * pending pack flow.
     */
    public void showBottomSheetDialogFragment(final String amount, final String couponCode) {

        // Preloads Razorpay Checkout before the user chooses so its screen opens faster if picked.
        Checkout.preload(this);
        final PaymentOptionsSheetFragment paymentOptionsSheetFragment = new PaymentOptionsSheetFragment();
        paymentOptionsSheetFragment.setCallback(new PaymentOptionsSheetFragment.PaymentOptionCallback() {
            @Override
            public void onOptionSelected(int paymentOption) {
                // The sheet is dismissed before the chosen gateway starts its own UI.
                paymentOptionsSheetFragment.dismiss();
                // 1: Mobikwik, 2: Paytm, 3: Cashfree, 4: Razorpay, 5: UPI intent
                switch (paymentOption) {
                    case PaymentOptionsSheetFragment.MOBIKWIK:
                        callMobikwikPay(amount, couponCode);
                        break;
                    case PaymentOptionsSheetFragment.PAYTM:
                        getPaytmToken(amount, couponCode);
                        break;
                    case PaymentOptionsSheetFragment.CASHFREE:
                        getCashFreeToken(amount, couponCode, false);
                        break;
                    case PaymentOptionsSheetFragment.RAZORPAY:
                        prepareRZPayOrder(amount, couponCode, false);
                        break;
                    case PaymentOptionsSheetFragment.UPI:
                        if (!hasUpiClient()) {
                            new CustomDialog(UserCoinsActivity.this, CustomDialog.ERROR_TYPE)
                                    .setTitle(getResources().getString(R.string.error))
                                    .setContentText(getResources().getString(R.string.upi_client_error))
                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).showDialog();
                            // Returns without starting a gateway and without touching the pack
                            // flow.
                            return;
                        }
                        // Cashfree and Razorpay each get the same amount and coupon with the
                        // UPI-intent flag set to true.
                        if (paymentConfig != null && paymentConfig.getUpi().equals("cashfree")) {
                            getCashFreeToken(amount, couponCode, true);
                        } else if (paymentConfig != null && paymentConfig.getUpi().equals("razorpay")) {
                            prepareRZPayOrder(amount, couponCode, true);
                        }
                        break;
                }
            }
        });
        paymentOptionsSheetFragment.setDialogCancelCallback(new PaymentOptionsSheetFragment.OnDialogCancel() {
            @Override
            public void onCancelClick() {
                clearOrUpdateInsuranceFlow(false);
            }
        });
        // The sheet receives the config as it stands, which is still null if getPaymentConfig has
        // not returned.
        paymentOptionsSheetFragment.setPaymentConfig(paymentConfig);
        // Descriptions for each gateway come from remote config, not from the server payment
        // config.
        paymentOptionsSheetFragment.setGatewayDescriptions(application.remoteConfig.mobikwikGatewayText,
                application.remoteConfig.cashFreeGatewayText, application.remoteConfig.paytmGatewayText,
                application.remoteConfig.rzPayGatewayText);
        paymentOptionsSheetFragment.show(getSupportFragmentManager(), paymentOptionsSheetFragment.getTag());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause means broadcast redraws happen only while the screen is visible;
        // onResume registers again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("userDetails-changed"));
    }

    /**
     * Posts a withdrawal with the entered amount, number and mode. On success the balances reload
     * without touching a pack flow and the server's message is shown; otherwise the server's error
     * is shown in an error dialog.
     */
    public void processWithdrawRequest(Integer withdrawAmount, String withdrawNumber, String withdrawMode) {

        showProgressDialog(getResources().getString(R.string.processing));
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getWithdrawCoinsUrl(),
                new CoinsWithdrawRequest(withdrawNumber, withdrawAmount, withdrawMode))
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                CoinsWithdrawResponse coinsWithdrawResponse = new Gson().fromJson(response.response, CoinsWithdrawResponse.class);
                                if (coinsWithdrawResponse.isSuccess()) {
                                    updateCurrentCoins(false);
                                    CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.SUCCESS_TYPE)
                                            .setTitleText(getResources().getString(R.string.success))
                                            .setContentText(coinsWithdrawResponse.getMessage())
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    customDialog.show();
                                } else {
                                    CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.ERROR_TYPE)
                                            .setTitle(getResources().getString(R.string.error))
                                            .setContentText(coinsWithdrawResponse.getError())
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    customDialog.show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    @Override
    public void onMobikwikSuccess(String message) {
        updateCurrentCoins(true);
        CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.SUCCESS_TYPE)
                .setTitle(getResources().getString(R.string.success))
                .setContentText(message)
                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                    }
                });
        customDialog.show();
    }

    @Override
    public void onMobikwikFailure(String errorMessage) {
        clearOrUpdateInsuranceFlow(false);
        CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.ERROR_TYPE)
                .setTitle(getResources().getString(R.string.error))
                .setContentText(errorMessage)
                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                    }
                });
        customDialog.show();
    }

    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        if (paymentData != null) {

            // The event is logged before the server hook confirms the payment.
            new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                    .setCurrency(CurrencyType.INR)
                    .setDescription("Customer bought coins")
                    .setRevenue(Double.parseDouble(paymentData.getData().optString("amount","0")))
                    .addCustomDataProperty("payment_type","add_coins")
                    .logEvent(UserCoinsActivity.this);

            Log.d("UserCoinsActivity", "onPaymentSuccess: " + new Gson().toJson(paymentData));
            // The server hook, not this callback, decides whether coins are credited and the pack
            // flow continues.
            confirmRZPayTransaction(paymentData);
        }
    }

    @Override
    public void onPaymentError(int code, String s, PaymentData paymentData) {
        clearOrUpdateInsuranceFlow(false);
        CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.ERROR_TYPE)
                .setTitle(getResources().getString(R.string.error))
                .setContentText(s)
                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                    }
                });
        customDialog.showDialog();
    }

    @Override
    public void onNavigateBack() {
        clearOrUpdateInsuranceFlow(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The coupon result is used only with RESULT_OK. Backing out of the coupon screen changes
        // nothing, so a pending top-up for a pack stays pending.
        if (requestCode == APPLY_COUPON_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("coupon")) {
                String couponString = data.getStringExtra("coupon");
                // The coupon returns as JSON and is rebuilt with Gson.
                Coupon appliedCoupon = new Gson().fromJson(couponString, Coupon.class);
                if (paymentAmountDialog != null) {
                    // Ignored if no amount dialog was ever opened.
                    paymentAmountDialog.onCouponApplied(appliedCoupon);
                }
            }
        } else if (requestCode == PAYTM_GATEWAY_REQUEST && data != null && data.hasExtra("response")) {
            String paytmWebhookResponse = data.getStringExtra("response");
            // The Paytm response is parsed only if it is non-empty and contains the text STATUS,
            // which postPaytmWebhook reads.
            if (paytmWebhookResponse != null && !paytmWebhookResponse.isEmpty() && paytmWebhookResponse.contains("STATUS")) {
                JsonElement webhookJson = JsonParser.parseString(paytmWebhookResponse);
                postPaytmWebhook(webhookJson.getAsJsonObject());
            }
        } else if (data != null && data.getExtras() != null) {
            // Bundles from results that are neither coupon nor Paytm are handed to the Cashfree
            // parser, which ignores bundles of other types.
            onPaymentRequestComplete(data.getExtras());
        } else {
            // A result with no data or no extras ends the pending pack flow.
            clearOrUpdateInsuranceFlow(false);
        }
    }

    /**
     * Copies a Cashfree result bundle into a string map and acts on txStatus. Bundles of another
     * type, or without txStatus, leave nothing to act on. SUCCESS posts the map to the client
     * hook. Any other status drops the pack flow and shows txMsg, or a fixed message when it is
     * missing.
     */
    public void onPaymentRequestComplete(Bundle bnd) {
        Map<String, String> response = new HashMap<>();
        if (bnd.containsKey("type") && Objects.equals(bnd.get("type"), "CashFreeResponse")) {
            for(String key : bnd.keySet()) {
                // Only entries that read back as strings are kept, since Bundle.getString yields
                // null for other value types.
                if (bnd.getString(key) != null) {
                    response.put(key, bnd.getString(key));
                }
            }
        }

        if (response.containsKey("txStatus")) {
            // Only the exact string SUCCESS counts; every other status takes the error branch.
            if (response.get("txStatus").equals("SUCCESS")) {

                showProgressDialog(getResources().getString(R.string.processing));

                // The revenue is orderAmount parsed to a double, since the map holds it only as
                // text.
                new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                        .setCurrency(CurrencyType.INR)
                        .setDescription("Customer bought coins")
                        .setRevenue(Double.parseDouble(response.get("orderAmount")))
                        .addCustomDataProperty("payment_type","add_coins")
                        .logEvent(UserCoinsActivity.this);

                // CashfreeHookRequest wraps the whole response map for the server.
                application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getCashfreeClientHookUrl(),
                        new CashfreeHookRequest(response))
                        .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                            @Override
                            public void onComplete(BriririaAuthenticatedResponse response) {
                                cancelDialog();
                                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                    Functions.restartApp(UserCoinsActivity.this);
                                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                    try {
                                        PaymentHookResponse paymentHookResponse = new Gson().fromJson(response.response, PaymentHookResponse.class);
                                        // A confirmed hook refreshes with true so a pending pack
                                        // can be bought. A rejected one drops the flow and shows a
                                        // generic warning rather than the server's text.
                                        if (paymentHookResponse.isSuccess()) {
                                            updateCurrentCoins(true);
                                            CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.SUCCESS_TYPE)
                                                    .setTitleText(getResources().getString(R.string.success))
                                                    .setContentText(paymentHookResponse.getMessage())
                                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                        @Override
                                                        public void onClick(CustomDialog dialog) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            customDialog.show();
                                        } else {
                                            clearOrUpdateInsuranceFlow(false);
                                            CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.WARNING_TYPE)
                                                    .setTitleText(getResources().getString(R.string.my_wallet_dialog_title))
                                                    .setContentText(getResources().getString(R.string.my_wallet_dialog_message))
                                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                        @Override
                                                        public void onClick(CustomDialog dialog) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            customDialog.show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        })
                        .start();

            } else {

                String errorMessage = "Some error occurred";
                // txMsg replaces the fallback text whenever Cashfree supplies it.
                if (response.containsKey("txMsg")) errorMessage = response.get("txMsg");
                clearOrUpdateInsuranceFlow(false);
                CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.ERROR_TYPE)
                        .setTitle(getResources().getString(R.string.error))
                        .setContentText(errorMessage)
                        .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                customDialog.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Calls LocaleHelper.onAttach again when the activity restarts, as attachBaseContext does
        // on creation.
        LocaleHelper.onAttach(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper.onAttach before any resources are read.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog still showing so it is not left attached to the destroyed
        // window.
        cancelDialog();
    }

    /**
     * Dismisses the tracked progress dialog if it is showing and forgets it; does nothing when
     * none is tracked.
     */
    void cancelDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Clearing the field lets a later showProgressDialog start fresh.
            dialog = null;
        }
    }

    /**
     * Shows a non-cancelable progress dialog and tracks it in dialog so the user cannot close it
     * while a request runs. The dialog is skipped once the activity is finishing or destroyed, and
     * dialog then keeps its previous value.
     */
    void showProgressDialog(String message) {

        if (!isFinishing() && !isDestroyed()) {
            dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
            dialog.setTitle(message);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Shows either the active banner with the unit count or the buy-now banner. Example: 1 unit
     * selects the singular string, 3 units the plural one, and the count is formatted into both.
     */
    private void updateInsuranceLayout(boolean active) {

        if (active) {
            bannerBuyInsurance.setVisibility(View.GONE);
            activeInsuranceBanner.setVisibility(View.VISIBLE);
            String packTextFormat = String.format(getResources().getString(R.string.wallet_insurance_banner_secured), application.userDetails.getAvailableInsuranceUnits());
            if (application.userDetails.getAvailableInsuranceUnits() == 1) packTextFormat = String.format(getResources().getString(R.string.wallet_insurance_banner_secured_1), application.userDetails.getAvailableInsuranceUnits());
            packNameTextView.setText(packTextFormat);
        } else {
            String buyNowText = getResources().getString(R.string.insurance_buy_now);
            SpannableString spanString = new SpannableString(buyNowText);
            // Underlines the whole buy-now label, from index 0 to its length.
            spanString.setSpan(new UnderlineSpan(), 0, buyNowText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            buyNowTextView.setText(spanString);
            bannerBuyInsurance.setVisibility(View.VISIBLE);
            activeInsuranceBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the add-money dialog preset for a pack top-up. Example: a shortfall of 37 gives
     * ceil(3.7) × 10 = 40, while 40 stays 40. setCancelable(false) blocks back and outside-touch
     * dismissal, leaving the dialog's own cancel callback, which drops the flow.
     */
    private void showPaymentDialogWithAmount(int missingCoins, String purchaseInfo) {
        // Round the missing amount up to the next multiple of 10
        int paymentAmount = (int) (Math.ceil(missingCoins / 10.0) * 10);
        paymentAmountDialog = new PaymentAmountDialog(this, PaymentAmountDialog.DIALOG_TYPE_BUY_INSURANCE)
                .setApplyCouponCallback(new PaymentAmountDialog.ApplyCouponCallback() {
                    @Override
                    public void onApplyCouponClick(int totalAmount) {
                        Intent intent = new Intent(UserCoinsActivity.this, CouponsActivity.class);
                        intent.putExtra("amount", totalAmount);
                        startActivityForResult(intent, APPLY_COUPON_REQUEST);
                    }
                })
                .setDeductionAmount(paymentAmount)
                .setPurchaseInfo(purchaseInfo)
                .setCancelCallback(new PaymentAmountDialog.CancelCallback() {
                    @Override
                    public void onCancelClick() {
                        clearOrUpdateInsuranceFlow(false);
                    }
                })
                .setProceedToPayCallback(new PaymentAmountDialog.ProceedToPayCallback() {
                    @Override
                    public void onProceedToPayClick(String paymentAmount, String couponId) {
                        // Coupon and payment steps then follow the same path as a plain top-up,
                        // through the availability check.
                        checkPaymentAvailability(paymentAmount, couponId);
                    }
                });

        paymentAmountDialog.setCancelable(false);
        paymentAmountDialog.show();
    }

    /**
     * Loads insurance packs in the user's language, caches them in Globals.insurancePacks and
     * reopens showInsuranceDialog. A response without packs shows a toast instead, which also
     * keeps the two methods from calling each other again.
     */
    public void getInsurancePacks() {

        showProgressDialog(getResources().getString(R.string.loading));
        String getUrl = String.format(ApiEndpoints.getListInsurancePacksUrl(), application.userDetails.getLanguagePreference());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, getUrl, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                InsuranceResponse insuranceResponse = new Gson().fromJson(response.response, InsuranceResponse.class);
                                // Both checks must hold; a successful response with no packs
                                // counts as none available.
                                if (insuranceResponse.isSuccess() && insuranceResponse.hasInsurancePacks()) {
                                    Globals.insurancePacks = insuranceResponse.getData();
                                    showInsuranceDialog();
                                } else {
                                    Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.no_insurance_available), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                })
                .start();
    }

    /**
     * Shows the cached packs with the current wallet balance, or fetches them first when the cache
     * is empty. Picking a pack starts the current-page flow and tries the purchase at once.
     */
    public void showInsuranceDialog() {
        if (Globals.insurancePacks.size() > 0) {
            new BuyInsuranceDialog(this)
                    .setInsurancePacks(Globals.insurancePacks)
                    .setWalletBalance(application.userDetails.getWalletCoins())
                    .setCallback(new BuyInsuranceDialog.Callback() {
                        @Override
                        public void onInsuranceBuyClick(InsuranceResponse.InsurancePack selectedPack) {
                            // Marks the flow as started here, so the later
                            // clearOrUpdateInsuranceFlow(true) does not finish this screen.
                            insuranceFlowCurrentPage = true;
                            selectedInsurancePack = selectedPack;
                            purchaseInsurancePacks(selectedPack);
                        }
                    })
                    .setInsuranceInfoUrl(application.remoteConfig.insuranceInfoUrl)
                    .show();
        } else {
            getInsurancePacks();
        }
    }

    /**
     * Buys a pack from the wallet or, when the wallet is short, opens a top-up for the difference.
     * Example: pack 150 and wallet 113 need 37 more, shown as a 40 top-up. After that top-up is
     * confirmed, updateCurrentCoins(true) calls back here with the same pack.
     */
    public void purchaseInsurancePacks(InsuranceResponse.InsurancePack insurancePack) {

        if (insurancePack.getAmount() > application.userDetails.getWalletCoins()) {
            int additionalCoinsRequired = insurancePack.getAmount() - application.userDetails.getWalletCoins();
            String purchaseInfo = String.format(getResources().getString(R.string.insurance_safety_pack_item), Functions.CoinsToRupeeString(insurancePack.getAmount()));
            showPaymentDialogWithAmount(additionalCoinsRequired, purchaseInfo);
        } else {
            showProgressDialog(getResources().getString(R.string.processing));
            // The URL is formatted with the language preference and the pack code; the POST body
            // is an empty object.
            String postUrl = String.format(ApiEndpoints.getPurchaseInsurancePackUrl(), application.userDetails.getLanguagePreference(), insurancePack.getCode());
            application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, postUrl, new Object())
                    .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                        @Override
                        public void onComplete(BriririaAuthenticatedResponse response) {
                            cancelDialog();
                            if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                Functions.restartApp(UserCoinsActivity.this);
                            } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                try {
                                    InsurancePurchaseResponse purchaseResponse = new Gson().fromJson(response.response, InsurancePurchaseResponse.class);
                                    if (purchaseResponse.isSuccess()) {
                                        // The unit count is raised locally so the banner updates
                                        // at once. The reload with false that follows fetches the
                                        // server's figures without starting another purchase.
                                        application.userDetails.incrementInsuranceUnits(purchaseResponse.getData().getTotalUnits());
                                        updateUIElements();
                                        updateCurrentCoins(false);
                                        CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.CUSTOM_IMAGE_TYPE)
                                                .setTitle(getResources().getString(R.string.success))
                                                .setContentText(String.format(getResources().getString(R.string.insurance_bought_successfully), purchaseResponse.getData().getTotalUnits()))
                                                .setConfirmButton(getResources().getString(R.string.play), new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog dialog) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setDialogImage(getResources().getDrawable(R.drawable.insurance_active));
                                        // Closing the success dialog ends the flow with
                                        // forcedClear true, which closes this screen when the
                                        // purchase began on another one.
                                        customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                clearOrUpdateInsuranceFlow(true);
                                            }
                                        });
                                        // Back cannot close the success dialog; only its button
                                        // can, and that still runs the dismiss listener.
                                        customDialog.setCancelable(false);
                                        customDialog.show();
                                    } else {
                                        // The flow is dropped and the error shown only when the
                                        // response carries a non-empty error text.
                                        if (purchaseResponse.getError() != null && !purchaseResponse.getError().isEmpty()) {
                                            clearOrUpdateInsuranceFlow(false);
                                            Toast.makeText(UserCoinsActivity.this, purchaseResponse.getError(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    clearOrUpdateInsuranceFlow(false);
                                    Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                clearOrUpdateInsuranceFlow(false);
                                Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Ends a pending pack flow. With forcedClear true and a flow started from another screen, the
     * activity finishes first. The flags and pack are reset in every case, and this is what stops
     * a later updateCurrentCoins(true) from buying.
     */
    public void clearOrUpdateInsuranceFlow(boolean forcedClear) {

        if (forcedClear && insuranceFlowOtherPage) finish();
        insuranceFlowOtherPage = false;
        insuranceFlowCurrentPage = false;
        selectedInsurancePack = null;
    }
    /**
     * Uses the coupons cached on the application when present; otherwise fetches them with an
     * empty POST body and caches a successful response for later visits.
     */
    private void getCoupons() {

        if (application.availableCoupons != null) {
            couponListAdapter.coupons = application.availableCoupons.getCoupons();
            couponListAdapter.notifyDataSetChanged();
        } else {

            String postUrl = String.format(ApiEndpoints.getListCouponsUrl(), application.userDetails.getLanguagePreference());
            application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, postUrl, new Object())
                    .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                        @Override
                        public void onComplete(BriririaAuthenticatedResponse response) {
                            if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                Functions.restartApp(UserCoinsActivity.this);
                            } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                try {
                                    ListCouponResponse couponResponse = new Gson().fromJson(response.response, ListCouponResponse.class);
                                    if (couponResponse.isSuccess()) {
                                        application.availableCoupons = couponResponse;
                                        couponListAdapter.coupons = application.availableCoupons.getCoupons();
                                        couponListAdapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(UserCoinsActivity.this, couponResponse.getError(), Toast.LENGTH_LONG).show();
                                    }

                                } catch (Exception e) {
                                    Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Builds a local order id, asks the server for a Cashfree token for it and starts Cashfree
     * checkout. The same id and amount must reach the SDK, so both are captured for the completion
     * handler.
     */
    private void getCashFreeToken(String orderAmount, String couponId, boolean upiIntentFlow) {

        // Order id: random number, user id and, if present, the coupon id
        Random rand = new Random();
        // Eight-digit random prefix: nextDouble() in [0,1) scaled and truncated gives 0 to
        // 9999998, plus 10000000 gives 10000000 to 19999998. Example: 0.5 gives 4999999, so the
        // prefix is 14999999.
        String random = String.valueOf((long)(rand.nextDouble() * 9999999) + 9999999 + 1);
        StringBuilder orderIdBuilder = new StringBuilder().append(random).append("-").append(application.userDetails.getUid());
        // The empty branch covers no coupon and leaves the id as prefix-uid; a coupon adds a third
        // dash-separated part.
        if (couponId == null || couponId.isEmpty()) {
        } else {
            orderIdBuilder.append("-").append(couponId);
        }

        String orderId = orderIdBuilder.toString();
        ZOrder zOrder = new ZOrder(orderId, orderAmount, "INR");

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getCashfreeTokenUrl(), zOrder)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {

                            CFTokenRes tokenRes = new Gson().fromJson(response.response, CFTokenRes.class);
                            if (tokenRes.isSuccess()) {
                                // data.cftoken is the token the SDK needs alongside the same
                                // orderId and amount.
                                callCashfreePay(orderAmount, orderId, tokenRes.data.cftoken, upiIntentFlow);

                            } else {
                                // A refused token shows the server's error; the pack flow is left
                                // as it was.
                                Toast.makeText(UserCoinsActivity.this, tokenRes.getError(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    /**
     * Logs a started-purchase event, fills the Cashfree parameters and opens either its UPI-intent
     * screen or its general checkout in the PROD environment. The result returns through
     * onActivityResult to onPaymentRequestComplete.
     */
    public void callCashfreePay(String orderAmount, String orderId, String tokenData, boolean upiIntentFlow) {

        // The revenue is the entered amount parsed as a double.
        new BranchEvent(BRANCH_STANDARD_EVENT.INITIATE_PURCHASE)
                .setCurrency(CurrencyType.INR)
                .setDescription("Customer started to buy coins")
                .setRevenue(Double.valueOf(orderAmount))
                .addCustomDataProperty("payment_type","add_coins")
                .logEvent(this);

        Map<String, String> params = new HashMap<>();
        params.put("appId", application.remoteConfig.cashfreeAppId);
        params.put("orderId", orderId);
        params.put("orderAmount", orderAmount);
        params.put("orderNote", "Add Play Money Fee");
        params.put("customerName", application.userDetails.getName());
        if (application.userDetails.getPhone() != null && !application.userDetails.getPhone().isEmpty()) {
            // substring(3) drops the first three characters of the stored phone, so a 13-character
            // value keeps its last 10.
            params.put("customerPhone", application.userDetails.getPhone().substring(3));
        } else {
            // With no stored phone, the digits in the literal are sent.
            params.put("customerPhone", "1234567890");
        }
        params.put("customerEmail", application.userDetails.getEmail());

        if (paymentConfig != null && paymentConfig.getCashFreeWeb() != null) {
            // Allowed modes come from the server config; an empty string is sent when it has not
            // loaded.
            params.put("paymentModes", paymentConfig.getCashFreeWeb().getAllowedPaymentOptions());
        } else {
            params.put("paymentModes", "");
        }

        // Cashfree is also given the server hook URL as notifyUrl, apart from the client hook
        // posted in onPaymentRequestComplete.
        params.put("notifyUrl", ApiEndpoints.getCashfreeServerHookUrl());

        CFPaymentService cfPaymentService = CFPaymentService.getCFPaymentServiceInstance();

        if (upiIntentFlow) {
            // upiPayment opens the UPI-intent flow and doPayment the general checkout; both use
            // the token from getCashFreeToken.
            cfPaymentService.upiPayment(this, params, tokenData, "PROD");
        } else {
            cfPaymentService.doPayment(this, params, tokenData, "PROD");
        }

    }

    /**
     * Logs a started-purchase event, builds an order id and hands the parameters to the Mobikwik
     * SDK with the checksum URL and this activity as its MKClientInterface. Outcomes arrive in
     * onMobikwikSuccess, onMobikwikFailure and onNavigateBack.
     */
    private void callMobikwikPay(String amount, String couponId) {

        new BranchEvent(BRANCH_STANDARD_EVENT.INITIATE_PURCHASE)
                .setCurrency(CurrencyType.INR)
                .setDescription("Customer started to buy coins")
                .setRevenue(Double.valueOf(amount))
                .addCustomDataProperty("payment_type","add_coins")
                .logEvent(this);


        Random rand = new Random();
        // Same order id scheme as getCashFreeToken: an eight-digit prefix, the uid, then the
        // coupon id if one is set.
        String random = String.valueOf((long)(rand.nextDouble() * 9999999) + 9999999 + 1);
        String orderId = new StringBuilder().append(random).append("-").append(application.userDetails.getUid()).toString();
        if (couponId != null && !couponId.isEmpty()) {
            orderId = new StringBuilder().append(orderId).append("-").append(couponId).toString();
        }

        Map<String, String> mobikwikParams = new HashMap<>();

        // The amount is sent as a whole number multiplied by 100, so "50" becomes "5000".
        mobikwikParams.put("amount", String.valueOf(Integer.parseInt(amount) * 100));
        mobikwikParams.put("buyerEmail", application.userDetails.getEmail());
        mobikwikParams.put("currency", "INR");
        mobikwikParams.put("merchantIdentifier", application.remoteConfig.mobikwikMerchantId);
        mobikwikParams.put("orderId", orderId);
        mobikwikParams.put("returnUrl", ApiEndpoints.getMobikwikClientHookUrl());
        mobikwikParams.put("buyerFirstName", application.userDetails.getName());

        if (application.userDetails.getPhone() != null && !application.userDetails.getPhone().isEmpty()) {
            // Same phone handling as the Cashfree path: the first three characters are dropped, or
            // the literal digits are sent without a phone.
            mobikwikParams.put("buyerPhoneNumber", application.userDetails.getPhone().substring(3));
        } else {
            mobikwikParams.put("buyerPhoneNumber", "1234567890");
        }

        mobikwikParams.put("productDescription", "Add Play Money Fee");

        if (paymentConfig != null && paymentConfig.getMobikwikWeb() != null) {
            // txnType comes from the config, with "1" sent until the config has loaded.
            mobikwikParams.put("txnType", paymentConfig.getMobikwikWeb().getAllowedPaymentOptions());
        } else {
            mobikwikParams.put("txnType", "1");
        }

        MKPaymentService.getMKPaymentServiceInstance().doPayment(this,
                mobikwikParams, ApiEndpoints.getMobikwikChecksumUrl(), this, "PROD");
    }

    /**
     * Gets a Paytm transaction token for a new order id and starts the Paytm transaction. The
     * outcome reaches postPaytmWebhook through onTransactionResponse or, when it returns as an
     * activity result, through onActivityResult.
     */
    private void getPaytmToken(String orderAmount, String couponId) {

        Random rand = new Random();
        // Same order id scheme as getCashFreeToken.
        String random = String.valueOf((long)(rand.nextDouble() * 9999999) + 9999999 + 1);
        StringBuilder orderIdBuilder = new StringBuilder().append(random).append("-").append(application.userDetails.getUid());
        if (couponId == null || couponId.isEmpty()) {
        } else {
            orderIdBuilder.append("-").append(couponId);
        }

        String orderId = orderIdBuilder.toString();
        // The same ZOrder body shape as the Cashfree and Razorpay order requests.
        ZOrder zOrder = new ZOrder(orderId, orderAmount, "INR");

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getPaytmTransactionTokenUrl(), zOrder)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {

                            PaytmTokenRes paytmTokenRes = new Gson().fromJson(response.response, PaytmTokenRes.class);
                            if (paytmTokenRes.isSuccess()) {

                                // The amount text is parsed to a float so
                                // R.string.paytm_amount_format can format it for PaytmOrder.
                                float paytmAmount = Float.parseFloat(orderAmount);

                                // PaytmOrder takes the local order id, the merchant id from remote
                                // config, the server's token, the formatted amount and the
                                // server-given callback URL.
                                PaytmOrder pOrder = new PaytmOrder(orderId, application.remoteConfig.paytmMerchantId, paytmTokenRes.data.token, 
                                        String.format(getString(R.string.paytm_amount_format), paytmAmount),
                                        paytmTokenRes.data.callbackUrl);

                                TransactionManager transactionManager = new TransactionManager(pOrder, new PaytmPaymentTransactionCallback() {
                                    @Override
                                    public void onTransactionResponse(Bundle inResponse) {
                                        // Every bundle value is turned into text so both result
                                        // paths post the same JSON shape; a null value becomes the
                                        // text null.
                                        JsonObject paytmJson = new JsonObject();
                                        for (String key : inResponse.keySet()) {
                                            paytmJson.addProperty(key, String.valueOf(inResponse.get(key)));
                                        }
                                        postPaytmWebhook(paytmJson);
                                    }

                                    @Override
                                    public void networkNotAvailable() {
                                        // The error and cancel callbacks below only show a toast;
                                        // none of them clears a pending pack flow.
                                        Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onErrorProceed(String s) {
                                        Toast.makeText(UserCoinsActivity.this, s, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void clientAuthenticationFailed(String s) {
                                        Toast.makeText(UserCoinsActivity.this, s, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void someUIErrorOccurred(String s) {
                                        Toast.makeText(UserCoinsActivity.this, s, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onErrorLoadingWebPage(int i, String s, String s1) {
                                        Toast.makeText(UserCoinsActivity.this, s, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onBackPressedCancelTransaction() {
                                        Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.transaction_canceled), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onTransactionCancel(String s, Bundle bundle) {
                                        Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.transaction_canceled), Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // PAYTM_GATEWAY_REQUEST is the request code under which an
                                // activity-based result comes back to onActivityResult.
                                transactionManager.startTransaction(UserCoinsActivity.this, PAYTM_GATEWAY_REQUEST);

                            } else {
                                Toast.makeText(UserCoinsActivity.this, paytmTokenRes.getError(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    /**
     * Sends a Paytm result to the webhook, logging a purchase event first when STATUS is
     * TXN_SUCCESS, with TXNAMOUNT as revenue. The whole JSON is posted whatever the status. The
     * server's answer then either refreshes with true for a pending pack, or shows a warning and
     * drops the flow.
     */
    private void postPaytmWebhook(JsonObject paytmJson) {

        // Progress shows first and is closed in the response handler.
        showProgressDialog(getResources().getString(R.string.processing));

        if (paytmJson.get("STATUS").getAsString().equals("TXN_SUCCESS")) {
            new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                    .setCurrency(CurrencyType.INR)
                    .setDescription("Customer bought coins")
                    .setRevenue(Double.parseDouble(paytmJson.get("TXNAMOUNT").getAsString()))
                    .addCustomDataProperty("payment_type","add_coins")
                    .logEvent(UserCoinsActivity.this);
        }

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getPaytmWebhookUrl(), paytmJson)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                PaymentHookResponse paymentHookResponse = new Gson().fromJson(response.response, PaymentHookResponse.class);
                                if (paymentHookResponse.isSuccess()) {
                                    updateCurrentCoins(true);
                                    CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.SUCCESS_TYPE)
                                            .setTitleText(getResources().getString(R.string.success))
                                            .setContentText(paymentHookResponse.getMessage())
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    customDialog.show();
                                } else {
                                    clearOrUpdateInsuranceFlow(false);
                                    CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.WARNING_TYPE)
                                            .setTitleText(getResources().getString(R.string.my_wallet_dialog_title))
                                            .setContentText(getResources().getString(R.string.my_wallet_dialog_message))
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    customDialog.show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Creates a local order id and keeps it in rzPayOrderId for confirmRZPayTransaction. It then
     * asks the server for a Razorpay order and opens checkout with the order id and amount the
     * server returns.
     */
    private void prepareRZPayOrder(String orderAmount, String couponId, boolean upiIntentFlow) {

        Random rand = new Random();
        // Same order id scheme as getCashFreeToken.
        String random = String.valueOf((long)(rand.nextDouble() * 9999999) + 9999999 + 1);
        StringBuilder orderIdBuilder = new StringBuilder().append(random).append("-").append(application.userDetails.getUid());
        if (couponId == null || couponId.isEmpty()) {
        } else {
            orderIdBuilder.append("-").append(couponId);
        }

        rzPayOrderId = orderIdBuilder.toString();
        ZOrder zOrder = new ZOrder(rzPayOrderId, orderAmount, "INR");

        // Progress shows only while the order request runs; Checkout opens after it has closed.
        showProgressDialog(getResources().getString(R.string.processing));

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getRZPayOrderID(), zOrder)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {

                            try {
                                RZPayOrderRes orderRes = new Gson().fromJson(response.response, RZPayOrderRes.class);
                                if (orderRes.isSuccess()) {
                                    // The server's amount and order id, not the local ones, are
                                    // what Checkout receives.
                                    callRZPay(orderRes.data.orderAmount, orderRes.data.orderId, upiIntentFlow);
                                } else {
                                    Toast.makeText(UserCoinsActivity.this, orderRes.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                // The exception's own message is shown here, not a generic string.
                                Toast.makeText(UserCoinsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    /**
     * Configures and opens Razorpay Checkout; the result returns through onPaymentSuccess or
     * onPaymentError.
     */
    private void callRZPay(String orderAmount, String orderId, boolean upiIntentFlow) {

        final Checkout co = new Checkout();

        co.setKeyID(application.remoteConfig.razorpayKeyId);
        co.setImage(R.mipmap.ic_launcher);

        try {

            JSONObject options = new JSONObject();
            options.put("name", getResources().getString(R.string.app_name));
            options.put("description", "Add Play Money Fee");
            // order_id is the server-created Razorpay order, not rzPayOrderId.
            options.put("order_id", orderId);
            options.put("theme.color", "#4D5B95");
            options.put("currency", "INR");
            options.put("amount", orderAmount);

            // The phone prefill drops the first three characters, as in the other gateways, and is
            // left out when no phone is stored.
            if (application.userDetails.getPhone() != null && !application.userDetails.getPhone().isEmpty()) {
                options.put("prefill.contact",application.userDetails.getPhone().substring(3));
            }

            options.put("prefill.name", application.userDetails.getName());
            options.put("prefill.email", application.userDetails.getEmail());

            // UPI intent mode enables only UPI intent and turns off collect, QR, netbanking, card
            // and wallet.
            if (upiIntentFlow) {
                options.put("prefill.method", "upi");
                JSONObject upiObject = new JSONObject();
                upiObject.put("intent", true);
                upiObject.put("collect", false);
                upiObject.put("qr", false);
                options.put("method.upi", upiObject);
                options.put("method.netbanking", false);
                options.put("method.card", false);
                options.put("method.wallet", false);
            } else {
                // Otherwise each method is enabled by a substring test on the allowed list.
                // Example: "card,upi" enables upi and card and disables netbanking and wallet.
                // With no list, no method keys are set and Checkout's own defaults apply.
                if (paymentConfig != null && paymentConfig.getRazorpayWeb() != null
                        && paymentConfig.getRazorpayWeb().getAllowedPaymentOptions() != null
                        && !paymentConfig.getRazorpayWeb().getAllowedPaymentOptions().isEmpty()) {
                    String allowedPaymentOptions = paymentConfig.getRazorpayWeb().getAllowedPaymentOptions();
                    options.put("method.netbanking", allowedPaymentOptions.contains("netbanking"));
                    options.put("method.upi", allowedPaymentOptions.contains("upi"));
                    options.put("method.card", allowedPaymentOptions.contains("card"));
                    options.put("method.wallet", allowedPaymentOptions.contains("wallet"));
                }
            }
            // Checkout opens with this activity as the listener for its result.
            co.open(this, options);

        } catch (Exception e) {
            // A failure to build the options or open Checkout is logged and reported as non-fatal.
            // The user sees no message, and the pack flow stays as it was.
            Log.e("UserCoinsActivity", "Error in starting Razorpay Checkout", e);
            FirebaseUtils.nonFatal(e);
        }
    }

    /**
     * Posts Razorpay's payment id, order id and signature with the local rzPayOrderId to the
     * server hook. A success refreshes with true for a pending pack; a rejection drops the flow
     * and shows a generic warning.
     */
    private void confirmRZPayTransaction(PaymentData paymentData) {

        showProgressDialog(getResources().getString(R.string.processing));
        JsonObject rzPayHookJson = new JsonObject();
        rzPayHookJson.addProperty("razorpay_payment_id", paymentData.getPaymentId());
        rzPayHookJson.addProperty("razorpay_order_id", paymentData.getOrderId());
        rzPayHookJson.addProperty("razorpay_signature", paymentData.getSignature());
        // order_id carries the local id saved by prepareRZPayOrder, alongside Razorpay's own order
        // id.
        rzPayHookJson.addProperty("order_id", rzPayOrderId);


        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getRZPayHook(), rzPayHookJson)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                PaymentHookResponse paymentHookResponse = new Gson().fromJson(response.response, PaymentHookResponse.class);
                                if (paymentHookResponse.isSuccess()) {
                                    updateCurrentCoins(true);
                                    CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.SUCCESS_TYPE)
                                            .setTitleText(getResources().getString(R.string.success))
                                            .setContentText(paymentHookResponse.getMessage())
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    customDialog.showDialog();
                                } else {
                                    clearOrUpdateInsuranceFlow(false);
                                    CustomDialog customDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.WARNING_TYPE)
                                            .setTitleText(getResources().getString(R.string.my_wallet_dialog_title))
                                            .setContentText(getResources().getString(R.string.my_wallet_dialog_message))
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    customDialog.showDialog();
                                }
                            } catch (Exception e) {
                                Toast.makeText(UserCoinsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(UserCoinsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    /**
     * True when the Cashfree SDK lists at least one installed UPI app; false when it lists none or
     * no SDK instance is returned.
     */
    private boolean hasUpiClient() {
        CFPaymentService cfPaymentService = CFPaymentService.getCFPaymentServiceInstance();
        if (cfPaymentService != null) {
            String[] availableUpiClients = cfPaymentService.getUpiClients(this);
            return availableUpiClients.length != 0;
        } else {
            return false;
        }
    }

    /**
     * Loads gateway settings into paymentConfig in the background; until it succeeds the gateway
     * code uses its fallbacks. Failures other than sign-in are ignored, and there is no isSuccess
     * check on the parsed config.
     */
    private void getPaymentConfig() {
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.getPaymentConfigUrl(), null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserCoinsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            paymentConfig = new Gson().fromJson(response.response, PaymentConfig.class);
                        }
                    }
                })
                .start();
    }


    /**
     * Request body for the Cashfree token, Paytm token and Razorpay order calls: the local order
     * id, the amount text as entered and the currency code.
     */
    class ZOrder {
        public String orderId;
        public String orderAmount;
        public String orderCurrency;

        public ZOrder(String orderId, String orderAmount, String orderCurrency) {
            this.orderId = orderId;
            this.orderAmount = orderAmount;
            this.orderCurrency = orderCurrency;
        }
    }

    /**
     * Cashfree token response parsed with Gson; callers read only data.cftoken.
     */
    class CFTokenRes extends BaseResponse {
        public CFToken data;

        class CFToken {
            public String status;
            public String message;
            public String cftoken;
        }
    }

    /**
     * Paytm token response parsed with Gson; data.token and data.callbackUrl feed PaytmOrder.
     */
    class PaytmTokenRes extends BaseResponse {
        public PaytmToken data;

        class PaytmToken {
            public String status;
            public String message;
            public String token;
            public String callbackUrl;
        }
    }

    /**
     * Razorpay order response parsed with Gson; data.orderId and data.orderAmount are what
     * Checkout is opened with.
     */
    class RZPayOrderRes extends BaseResponse {
        public RZPayOrder data;

        class RZPayOrder {
            public String status;
            public String message;
            public String orderId;
            public String orderAmount;
        }
    }

}
