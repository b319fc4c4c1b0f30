/*
 * Bottom sheet that lists up to five payment options and reports the chosen one to a
 * PaymentOptionCallback as an int constant from 1 to 5. Which options appear is decided once in
 * onCreateView, so setPaymentConfig or setGatewayDescriptions has to be called before the view is
 * created. A non-null PaymentConfig takes precedence and the plain text labels are then ignored;
 * without a config the four labels decide, and the fifth option stays hidden. Cancelling the sheet
 * notifies a separate OnDialogCancel listener.
 */
package in.bririria.gold.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.bririria.gold.R;
import in.bririria.gold.data.models.wallet.PaymentConfig;
import in.bririria.gold.util.customviews.BorderedLayout;

public class PaymentOptionsSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Values passed to onOptionSelected; option_1 through option_5 map to 1 through 5 in that
     * order.
     */
    public static final int MOBIKWIK = 1;
    public static final int PAYTM = 2;
    public static final int CASHFREE = 3;
    public static final int RAZORPAY = 4;
    public static final int UPI = 5;

    private TextView mobikwikTextView;
    private TextView paytmTextView;
    private TextView cashFreeTextView;
    private TextView rzPayTextView;
    private OnDialogCancel dialogCancelCallback;

    /**
     * Fallback labels, read only when paymentConfig is null; a null label keeps its option hidden.
     */
    private String cashFreeText;
    private String mobikwikText;
    private String paytmText;
    private String rzPayText;

    BorderedLayout option_1;
    BorderedLayout option_2;
    BorderedLayout option_3;
    BorderedLayout option_4;
    BorderedLayout option_5;
    private PaymentConfig paymentConfig;

    private PaymentOptionCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_payment_options_sheet, container, false);

        cashFreeTextView = contentView.findViewById(R.id.cashFreeTextView);
        mobikwikTextView = contentView.findViewById(R.id.mobikwikTextView);
        paytmTextView = contentView.findViewById(R.id.paytmTextView);
        rzPayTextView = contentView.findViewById(R.id.rzPayTextView);

        option_1 = contentView.findViewById(R.id.option_1);
        option_2 = contentView.findViewById(R.id.option_2);
        option_3 = contentView.findViewById(R.id.option_3);
        option_4 = contentView.findViewById(R.id.option_4);
        option_5 = contentView.findViewById(R.id.option_5);

        option_1.setOnClickListener(this);
        option_2.setOnClickListener(this);
        option_3.setOnClickListener(this);
        option_4.setOnClickListener(this);
        option_5.setOnClickListener(this);

        // Every option starts hidden and is shown only when its source supplies a label, so a
        // config with no usable entries yields an empty sheet.
        option_1.setVisibility(View.GONE);
        option_2.setVisibility(View.GONE);
        option_3.setVisibility(View.GONE);
        option_4.setVisibility(View.GONE);
        option_5.setVisibility(View.GONE);


        if (paymentConfig != null) {
            // The first and third options need a non-empty display text and a non-empty
            // allowed-options list; the second and fourth below need only a non-empty display
            // text.
            if (paymentConfig.getMobikwikWeb() != null
                    && !paymentConfig.getMobikwikWeb().getDisplayText().isEmpty()
                    && !paymentConfig.getMobikwikWeb().getAllowedPaymentOptions().isEmpty()) {

                option_1.setVisibility(View.VISIBLE);
                mobikwikTextView.setText(paymentConfig.getMobikwikWeb().getDisplayText());
            }

            if (paymentConfig.getPaytmConfig() != null
                    && !paymentConfig.getPaytmConfig().getDisplayText().isEmpty()) {

                option_2.setVisibility(View.VISIBLE);
                paytmTextView.setText(paymentConfig.getPaytmConfig().getDisplayText());
            }

            if (paymentConfig.getCashFreeWeb() != null
                    && !paymentConfig.getCashFreeWeb().getDisplayText().isEmpty()
                    && !paymentConfig.getCashFreeWeb().getAllowedPaymentOptions().isEmpty()) {

                option_3.setVisibility(View.VISIBLE);
                cashFreeTextView.setText(paymentConfig.getCashFreeWeb().getDisplayText());

            }

            if (paymentConfig.getRazorpayWeb() != null
                    && !paymentConfig.getRazorpayWeb().getDisplayText().isEmpty()) {

                option_4.setVisibility(View.VISIBLE);
                rzPayTextView.setText(paymentConfig.getRazorpayWeb().getDisplayText());

            }

            // The fifth option has no text view to fill; it is shown whenever the config's UPI
            // list is non-empty.
            if (paymentConfig.getUpi() != null
                    && !paymentConfig.getUpi().isEmpty()) {

                option_5.setVisibility(View.VISIBLE);

            }

        } else {
            // Without a config, each of the first four options is shown exactly when its label is
            // non-null, even if that label is empty.
            if (mobikwikText != null) {
                option_1.setVisibility(View.VISIBLE);
                mobikwikTextView.setText(mobikwikText);
            }
            if (paytmText != null) {
                option_2.setVisibility(View.VISIBLE);
                paytmTextView.setText(paytmText);
            }
            if (cashFreeText != null) {
                option_3.setVisibility(View.VISIBLE);
                cashFreeTextView.setText(cashFreeText);
            }
            if (rzPayText != null) {
                option_4.setVisibility(View.VISIBLE);
                rzPayTextView.setText(rzPayText);
            }
        }

        return contentView;
    }

    public void setDialogCancelCallback(OnDialogCancel dialogCancelCallback) {
        this.dialogCancelCallback = dialogCancelCallback;
    }

    public void setCallback(PaymentOptionCallback callback) {
        this.callback = callback;
    }

    /**
     * The arguments label options 1, 3, 2 and 4 in that order, not in the order of the option
     * numbers.
     */
    public void setGatewayDescriptions(String mobikwikText, String cashFreeText, String paytmText, String rzPayText) {
        this.mobikwikText = mobikwikText;
        this.cashFreeText = cashFreeText;
        this.paytmText = paytmText;
        this.rzPayText = rzPayText;
    }

    public void setPaymentConfig(PaymentConfig paymentConfig) {
        this.paymentConfig = paymentConfig;
    }


    @Override
    public void onClick(View v) {
        // Clicks do nothing without a callback, and choosing an option does not dismiss the sheet
        // here.
        if (callback == null) {
            return;
        }

        if (v.getId() == R.id.option_1) {
            callback.onOptionSelected(MOBIKWIK);
        } else if (v.getId() == R.id.option_2) {
            callback.onOptionSelected(PAYTM);
        } else if (v.getId() == R.id.option_3) {
            callback.onOptionSelected(CASHFREE);
        } else if (v.getId() == R.id.option_4) {
            callback.onOptionSelected(RAZORPAY);
        } else if (v.getId() == R.id.option_5) {
            callback.onOptionSelected(UPI);
        }
    }

    public interface PaymentOptionCallback {
        void onOptionSelected(int value);
    }


    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        if (dialogCancelCallback != null) {
            dialogCancelCallback.onCancelClick();
        }
    }


    public interface OnDialogCancel {
        void onCancelClick();
    }

}
