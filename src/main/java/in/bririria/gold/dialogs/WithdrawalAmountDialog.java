/*
 * Collects a withdrawal amount in rupees and, in Paytm mode, a mobile number, then confirms and
 * hands the request to the hosting UserCoinsActivity. Limits and balance come from the
 * application's userDetails, which hold amounts in coins at ten coins per rupee, so entered rupees
 * are multiplied by 10 before comparing and submitting. setMode must be called before the dialog
 * is shown because onCreate branches on it: "paytm" shows the number field, and any other value
 * shows the saved bank account or a prompt to add one. Without a saved phone the OK button is
 * disabled. Submitting runs validateForm, then a min/max range check, and each outcome is shown
 * through a CustomDialog.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.user.AddBankAccountActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.data.models.user.RegisteredBankAccount;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

public class WithdrawalAmountDialog extends Dialog {

    private Context context;
    private TextView invalidAmountTextView;
    private TextView invalidNumberTextView;
    private TextView balanceAmountTextView;
    private View mDialogView;
    private BorderedLayout okButton, withdrawalRulesLayout, paytmNumberLayout, bankDetailsLayout;
    private BriririaApplication application;
    /**
     * "paytm" selects the number route, and any other value is treated as bank transfer. It must
     * be non-null before onCreate, which calls equals on it.
     */
    private String mode;
    private TextInputEditText bankAccountTextView;
    private ImageView bankImageView;
    private TextInputLayout bankTextInputLayout;

    public WithdrawalAmountDialog(Context context) {
        super(context);
        this.context = context;
        // The cast requires the application object to be a BriririaApplication.
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_withdrawal_amount);
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);


        TextInputEditText amountEditText = findViewById(R.id.amountEditText);
        TextInputEditText numberEditText = findViewById(R.id.numberEditText);
        TextInputLayout numberInputLayout = findViewById(R.id.textInputLayout);
        okButton = findViewById(R.id.okButton);
        ImageView cancelButton = findViewById(R.id.cancelButton);

        invalidAmountTextView = findViewById(R.id.invalidAmountTextView);
        invalidNumberTextView = findViewById(R.id.invalidNumberTextView);
        TextView kycTextView = findViewById(R.id.kycTextView);

        balanceAmountTextView = findViewById(R.id.totalBalanceAmountText);
        balanceAmountTextView.setText(Functions.CoinsToRupeeString(application.userDetails.getActualCoins()));
        // Limits are stored in coins and shown in rupees; for example, 500 and 50000 coins appear
        // as 50 and 5000, and integer division drops any remainder.
        invalidAmountTextView.setText(String.format(context.getResources().getString(R.string.withdraw_dialog_amount_restrictions),
                application.userDetails.getMinWithdrawal() / 10, application.userDetails.getMaxWithdrawal() / 10));

        withdrawalRulesLayout = findViewById(R.id.withdrawalRulesLayout);
        paytmNumberLayout = findViewById(R.id.paytmNumberLayout);
        bankDetailsLayout = findViewById(R.id.bankDetailsLayout);
        bankTextInputLayout = findViewById(R.id.bankTextInputLayout);
        bankAccountTextView = findViewById(R.id.bank_text_view);
        bankImageView = findViewById(R.id.bank_icon);

        // The rules link is wired up only when remote config gives a non-empty URL; otherwise the
        // layout keeps the visibility set in its layout file.
        if (application.remoteConfig.withdrawalRules != null && !application.remoteConfig.withdrawalRules.isEmpty()) {
            withdrawalRulesLayout.setVisibility(View.VISIBLE);
            withdrawalRulesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(application.remoteConfig.withdrawalRules)));
                }
            });
        }

        // Both route sections start hidden, and the phone and mode checks below reveal at most
        // one.
        bankDetailsLayout.setVisibility(View.GONE);
        paytmNumberLayout.setVisibility(View.GONE);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // validateForm checks the number format and that the amount is a positive integer
                // within the balance; only after that are the withdrawal limits checked.
                if (validateForm(numberEditText.getText().toString(),
                        amountEditText.getText().toString())) {
                    // The field holds ten digits, and the country code is prepended for the
                    // confirmation text and the Paytm request.
                    String number = "+91" + numberEditText.getText().toString();
                    final Integer amount = Integer.valueOf(amountEditText.getText().toString());

                    // Compares in coins: with a 500-coin minimum, entering 40 gives 400 and shows
                    // the minimum warning, while 50 passes.
                    if (amount * 10 < application.userDetails.getMinWithdrawal()) {
                        CustomDialog customDialog;
                        customDialog = new CustomDialog(context, CustomDialog.WARNING_TYPE);

                        customDialog.setContentText(String.format(context.getResources().getString(R.string.withdraw_dialog_formatted_limit),
                                Functions.CoinsToRupeeString(application.userDetails.getMinWithdrawal())))
                                .setConfirmButton(context.getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                    @Override
                                    public void onClick(CustomDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else if (amount * 10 > application.userDetails.getMaxWithdrawal()) {
                        CustomDialog customDialog;
                        customDialog = new CustomDialog(context, CustomDialog.WARNING_TYPE);

                        customDialog.setContentText(String.format(context.getResources().getString(R.string.withdraw_dialog_formatted_limit_max),
                                Functions.CoinsToRupeeString(application.userDetails.getMaxWithdrawal())))
                                .setConfirmButton(context.getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                    @Override
                                    public void onClick(CustomDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        // Within the limits, a confirmation shows the amount plus either the Paytm
                        // number or the saved account number and bank name. Its OK button
                        // dismisses both dialogs and calls processWithdrawRequest with the amount
                        // in coins, passing the number only for Paytm. That cast requires the
                        // dialog to be created with a UserCoinsActivity context.
                        CustomDialog customDialog;
                        customDialog = new CustomDialog(context, CustomDialog.NORMAL_TYPE);

                        customDialog.setTitle(context.getResources().getString(R.string.confirm))
                                .setContentText(String.format(context.getResources().getString(R.string.withdraw_dialog_formatted_amount_number), amount,
                                        mode.equals("paytm") ? number : application.userDetails.getBankDetails().getAccountNumber() + " - " + application.userDetails.getBankDetails().getBankName()))
                                .setConfirmButton(context.getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                    @Override
                                    public void onClick(CustomDialog dialog) {
                                        dialog.dismiss();
                                        dismiss();
                                        ((UserCoinsActivity) context).processWithdrawRequest(amount * 10, mode.equals("paytm") ? number : null, mode);
                                    }
                                }).setCancelButton(context.getResources().getString(R.string.cancel), new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A saved phone is needed in both modes; without one the KYC text asks for a number and
        // the OK button is disabled.
        if (application.userDetails.getPhone() != null && !application.userDetails.getPhone().isEmpty()) {
            if (mode.equals("paytm")) {
                paytmNumberLayout.setVisibility(View.VISIBLE);
                kycTextView.setText(context.getResources().getString(R.string.withdraw_dialog_paytm_kyc));
                numberInputLayout.setHint(String.format(context.getResources().getString(R.string.withdraw_dialog_enter_no), "Paytm"));
            } else {
                // In bank mode with no saved account, the bank section still shows, and its icon
                // leads to adding an account, but the OK button is disabled.
                if (application.userDetails.getBankDetails() != null) {
                    bankDetailsLayout.setVisibility(View.VISIBLE);
                    kycTextView.setVisibility(View.GONE);
                    updateBankLayout();
                } else {
                    kycTextView.setVisibility(View.GONE);
                    bankDetailsLayout.setVisibility(View.VISIBLE);
                    disableWidthdrawButton();
                }
            }

            // Prefills the saved phone minus its first three characters, the length of the "+91"
            // that submit adds back.
            numberEditText.setText(application.userDetails.getPhone().substring(3));
        } else {
            kycTextView.setText(context.getResources().getString(R.string.withdraw_dialog_add_number));
            disableWidthdrawButton();
        }

        // Opens the add-account screen and closes this dialog; updateBankLayout hides this icon
        // once an account is present.
        bankImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, AddBankAccountActivity.class));
                dismiss();
            }
        });
    }

    /**
     * Grays the button and makes it unclickable. It is called after the click listener is set,
     * which matters because setting a listener makes a view clickable again.
     */
    public void disableWidthdrawButton(){
        okButton.setmBorderColor(context.getResources().getColor(R.color.gray));
        okButton.setmButtonColor(context.getResources().getColor(R.color.gray));
        okButton.setmShadowColor(context.getResources().getColor(R.color.gray));
        okButton.setClickable(false);
    }

    public WithdrawalAmountDialog setMode(String mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Parses the rupee amount. Above the balance in rupees it shows a toast and fails; the balance
     * is coins divided by 10, rounded down, so 1234 coins allows 123. Below 1 or non-numeric input
     * fails without a message.
     */
    private boolean amountValid(String amount) {
        try {
            Integer amountValue = Integer.valueOf(amount);
            if (amountValue > application.userDetails.getActualCoins() / 10) {
                Toast.makeText(context, context.getResources().getString(R.string.withdraw_dialog_amount_greater), Toast.LENGTH_SHORT).show();
                return false;
            }
            return amountValue >= 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Requires exactly ten digits starting with 6, 7, 8 or 9, with no prefix or spaces.
     */
    private boolean numberValid(String number) {
        return number.matches("^[6789][0-9]{9}$");
    }


    /**
     * A null number is rejected outright. A malformed number shows the number error, while a valid
     * one hides it and defers to amountValid for the result.
     */
    public boolean validateForm(String number, String amount) {
        if (number != null) {
            if (numberValid(number)) {
                invalidNumberTextView.setVisibility(View.GONE);
                return amountValid(amount);
            } else {
                invalidNumberTextView.setVisibility(View.VISIBLE);
                invalidNumberTextView.setText(context.getResources().getString(R.string.withdraw_dialog_valid_number));
            }
        }
        return false;
    }

    /**
     * onCreate has already set mDialogView by the time this runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_pop_in);
        mDialogView.setAnimation(animation);
        mDialogView.startAnimation(animation);
    }

    /**
     * Puts the saved account number in the field and "A/C - " plus the bank name in the hint. A
     * hint longer than 36 characters is cut to 36 plus "...", so a 40-character label becomes 39
     * characters. Does nothing when no account is saved.
     */
    public void updateBankLayout(){
        RegisteredBankAccount registeredBankAccount = application.userDetails.getBankDetails();
        if (registeredBankAccount != null){
            bankAccountTextView.setText(registeredBankAccount.getAccountNumber());
            String bankLabel = "A/C - " + registeredBankAccount.getBankName();
            if (bankLabel.length() > 36) {
                String truncated = bankLabel.substring(0, 36);
                bankLabel = truncated + "...";
            }
            bankTextInputLayout.setHint(bankLabel);
            bankImageView.setVisibility(View.GONE);
        }
    }
}
