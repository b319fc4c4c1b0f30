/*
 * Collects a payment amount in one of two modes. The add-money mode offers three quick-pick
 * buttons and an optional promo image. The pack mode shows the wallet balance and prefills the
 * amount from the caller's deduction value. The amount must pass amountValid before the proceed
 * button dismisses the dialog and hands the amount and any coupon id to the caller. Coupons come
 * from outside through onCouponApplied after the apply-coupon callback, and any later edit of the
 * amount drops the applied coupon. Setters must be called before show(), since onCreate reads
 * their fields once.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.wallet.Coupon;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

public class PaymentAmountDialog extends Dialog implements View.OnClickListener {

    public static final int DIALOG_TYPE_ADD_MONEY = 0;
    public static final int DIALOG_TYPE_BUY_INSURANCE = 1;
    /**
     * Any value other than DIALOG_TYPE_ADD_MONEY sends onCreate into the pack branch.
     */
    private int dialogType = DIALOG_TYPE_ADD_MONEY;
    private Context context;
    private View mDialogView;
    private ImageView promoImageView, removeCoupon;
    private TextView amountTextView, applyCouponText, couponInfoText, headerTextView, walletBalanceTextView;
    private RelativeLayout okView, couponLayout;
    private LinearLayout quickSelectionsLayout, safetyPackLayout;
    private EditText amountEditText;
    private BriririaApplication application;
    /**
     * Prefill source for the pack branch, shown after integer division by 10.
     */
    private int deductionAmount;
    private String purchaseInfo;
    /**
     * The applied coupon, or null. While it is set, quick picks are ignored and proceed passes its
     * id.
     */
    private Coupon coupon;
    private CancelCallback cancelCallback;
    private ProceedToPayCallback proceedToPayCallback;
    private ApplyCouponCallback applyCouponCallback;

    public PaymentAmountDialog(Context context, int type) {
        super(context);
        this.context = context;
        this.dialogType = type;
        // The application context must be a BriririaApplication or this cast throws. Remote
        // config, user details and the coupon list are all read through it.
        this.application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_payment_amount);
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        amountEditText = findViewById(R.id.amountEditText);
        okView = findViewById(R.id.okView);
        ImageView cancelView = findViewById(R.id.cancelView);
        amountTextView = findViewById(R.id.amountTextView);
        promoImageView = findViewById(R.id.promoImageView);
        couponLayout = findViewById(R.id.couponLayout);
        applyCouponText = findViewById(R.id.applyCouponText);
        removeCoupon = findViewById(R.id.removeCoupon);
        couponInfoText = findViewById(R.id.couponInfoTextView);

        // The coupon row, like the quick-pick buttons in add-money mode, goes through the shared
        // onClick.
        couponLayout.setOnClickListener(this);

        quickSelectionsLayout = findViewById(R.id.quickSelectionsLayout);
        safetyPackLayout = findViewById(R.id.safetyPackLayout);
        headerTextView = findViewById(R.id.coinsHeaderTextView);
        walletBalanceTextView = findViewById(R.id.walletBalanceTextView);

        if (this.dialogType == DIALOG_TYPE_ADD_MONEY) {
            quickSelectionsLayout.setVisibility(View.VISIBLE);
            safetyPackLayout.setVisibility(View.GONE);

            BorderedLayout quickAddMoneyButton1 = findViewById(R.id.addMoneyLayout1);
            BorderedLayout quickAddMoneyButton2 = findViewById(R.id.addMoneyLayout2);
            BorderedLayout quickAddMoneyButton3 = findViewById(R.id.addMoneyLayout3);

            quickAddMoneyButton1.setOnClickListener(this);
            quickAddMoneyButton2.setOnClickListener(this);
            quickAddMoneyButton3.setOnClickListener(this);

            // An empty promo URL from remote config hides the image. Otherwise Glide loads it into
            // the view.
            if (!application.remoteConfig.paymentPromoImage.equals("")) {
                promoImageView.setVisibility(View.VISIBLE);
                Glide.with(application).load(application.remoteConfig.paymentPromoImage).into(promoImageView);
            }
            else {
                promoImageView.setVisibility(View.GONE);
            }
        } else {
            safetyPackLayout.setVisibility(View.VISIBLE);
            quickSelectionsLayout.setVisibility(View.GONE);

            // The balance line puts the wallet coins, passed through Functions.CoinsToRupeeString,
            // into a format resource.
            int walletCoins = application.userDetails.getWalletCoins();
            walletBalanceTextView.setText(String.format(getContext().getResources().getString(R.string.insurance_wallet_balance), Functions.CoinsToRupeeString(walletCoins)));

            if (purchaseInfo != null && !purchaseInfo.isEmpty())
                headerTextView.setText(purchaseInfo);

            // Integer division truncates, so a deduction of 255 prefills "25". The watcher is
            // added below, so this prefill does not update amountTextView.
            amountEditText.setText(String.valueOf(deductionAmount / 10));
        }

        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the amount clears an applied coupon, which returns the coupon row to
                // its unapplied state.
                if (PaymentAmountDialog.this.coupon != null) {
                    PaymentAmountDialog.this.onCouponRemoved();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The label is shown on each change. For example, "4" or an empty field gives the
                // restriction text, while "100" gives the formatted amount.
                amountTextView.setVisibility(View.VISIBLE);
                try {
                    if (amountValid(editable.toString())) {
                        Integer value = Integer.valueOf(editable.toString());
                        amountTextView.setText(String.format(context.getResources().getString(R.string.payment_dialog_formatted_string), value));
                    } else {
                        amountTextView.setText(context.getResources().getString(R.string.payment_dialog_amount_restriction_text));
                    }
                } catch (NumberFormatException e) {
                    amountTextView.setText(context.getResources().getString(R.string.payment_dialog_amount_restriction_text));
                }
            }


        });
        amountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The promo image hides while the field has focus. It comes back on focus loss
                // only in add-money mode with a non-empty promo URL.
                if (hasFocus) {
                    promoImageView.setVisibility(View.GONE);
                } else if (dialogType == DIALOG_TYPE_ADD_MONEY && !application.remoteConfig.paymentPromoImage.equals("")) {
                    promoImageView.setVisibility(View.VISIBLE);
                }
            }
        });
        amountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the back key's release is consumed, and it clears focus. The press itself
                // and all other keys are passed on.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        amountEditText.clearFocus();
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = amountEditText.getText().toString();
                // The dialog is dismissed before the callback runs. The coupon id is sent as a
                // string, or null when no coupon is applied. An invalid amount keeps the dialog
                // open and shows the restriction text.
                if (amountValid(amount)) {
                    PaymentAmountDialog.this.dismiss();
                    if (proceedToPayCallback != null) {
                        if (coupon != null) {
                            proceedToPayCallback.onProceedToPayClick(amount, String.valueOf(coupon.getCid()));
                        } else {
                            proceedToPayCallback.onProceedToPayClick(amount, null);
                        }
                    }
                } else {
                    amountTextView.setText(context.getResources().getString(R.string.payment_dialog_amount_restriction_text));
                    amountTextView.setVisibility(View.VISIBLE);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel notifies the callback first and then dismisses.
                if (cancelCallback != null)
                    cancelCallback.onCancelClick();
                PaymentAmountDialog.this.dismiss();
            }
        });

        // The coupon hint appears only when the application holds a non-empty coupon list.
        if (application.availableCoupons != null && application.availableCoupons.getCoupons() != null
                && application.availableCoupons.getCoupons().size() > 0) {
            couponInfoText.setVisibility(View.VISIBLE);
        } else {
            couponInfoText.setVisibility(View.GONE);
        }
    }

    /**
     * Read only in onCreate's pack branch, so call this before show().
     */
    public PaymentAmountDialog setDeductionAmount(int amount) {
        deductionAmount = amount;
        return this;
    }

    /**
     * Replaces the pack-mode header only when non-null and non-empty, and only if set before
     * show().
     */
    public PaymentAmountDialog setPurchaseInfo(String text) {
        purchaseInfo = text;
        return this;
    }

    /**
     * Accepts whole numbers from 5 to 500000 inclusive. Empty, non-numeric or out-of-int-range
     * text fails to parse and returns false, so "5" passes and "500001" fails.
     */
    private boolean amountValid(String amount) {
        try {
            Integer amountValue = Integer.valueOf(amount);
            if (amountValue >= 5 && amountValue <= 500000)
                return true;
            else
                return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Animation mLoadAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_pop_in);
        mDialogView.setAnimation(mLoadAnimation);
        mDialogView.startAnimation(mLoadAnimation);
    }

    @Override
    public void onClick(View v) {
        // The coupon callback gets the parsed amount, or 0 when the field holds no valid amount.
        if (v.getId() == R.id.couponLayout) {
            String amount = amountEditText.getText().toString();
            if (amountValid(amount)) {
                applyCouponCallback.onApplyCouponClick(Integer.parseInt(amount));
            } else {
                applyCouponCallback.onApplyCouponClick(0);
            }
        } else if (v.getTag().equals("paymentAmountBorderedLayout") && coupon == null) {
            BorderedLayout layout = (BorderedLayout) v;
            TextView amountTextView = layout.findViewWithTag("paymentAmountTextView");
            String amount = amountTextView.getText().toString().split(" ")[1];
            amountEditText.setText(amount);
        }
    }

    /**
     * Called by the owner once it has resolved a coupon, and only after onCreate because it uses
     * the bound views. It locks the coupon row and turns the trailing icon into a clickable remove
     * control.
     */
    public void onCouponApplied(Coupon coupon) {
        this.coupon = coupon;
        String text = String.format(PaymentAmountDialog.this.context.getResources().getString(R.string.coupons_applied), coupon.getCode());
        // The coloring relies on the code sitting at the end of the formatted text.
        applyCouponText.setText(createFormattedString(text, coupon.getCode(), context.getResources().getColor(R.color.expired_tournament_card_border)));
        couponLayout.setClickable(false);

        removeCoupon.setImageDrawable(context.getResources().getDrawable(R.drawable.remove));
        removeCoupon.setClickable(true);
        removeCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentAmountDialog.this.onCouponRemoved();
            }
        });
    }

    /**
     * Reverses onCouponApplied: the icon goes back to a tinted arrow rotated 180 degrees that is
     * not clickable, and the coupon row accepts clicks again. It also runs on any amount edit
     * while a coupon is set.
     */
    private void onCouponRemoved() {
        coupon = null;
        applyCouponText.setText(context.getResources().getString(R.string.payment_dialog_apply_coupon));

        removeCoupon.setImageDrawable(context.getResources().getDrawable(R.drawable.back_arrow));
        removeCoupon.setColorFilter(context.getResources().getColor(R.color.expired_tournament_card_border), PorterDuff.Mode.SRC_ATOP);
        removeCoupon.setRotation(180);
        removeCoupon.setClickable(false);

        couponLayout.setClickable(true);
    }

    /**
     * Colors the trailing wordToSpan.length() characters without searching. For example, a
     * 12-character text with a 4-character code gives a span from 8 to 12.
     */
    public SpannableString createFormattedString(String text, String wordToSpan, int color) {
        int startIndex = text.length() - wordToSpan.length();
        int endIndex = text.length();
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannable;
    }

    public PaymentAmountDialog setProceedToPayCallback(ProceedToPayCallback callback) {
        proceedToPayCallback = callback;
        return PaymentAmountDialog.this;
    }

    public PaymentAmountDialog setApplyCouponCallback(ApplyCouponCallback callback) {
        applyCouponCallback = callback;
        return PaymentAmountDialog.this;
    }

    public PaymentAmountDialog setCancelCallback(CancelCallback callback) {
        cancelCallback = callback;
        return PaymentAmountDialog.this;
    }

    public interface ApplyCouponCallback {
        void onApplyCouponClick(int amount);
    }

    public interface ProceedToPayCallback {
        /**
         * amount is the raw field text already checked by amountValid, and code is the coupon id
         * as a string or null.
         */
        void onProceedToPayClick(String amount, String code);
    }

    public interface CancelCallback {
        void onCancelClick();
    }
}
