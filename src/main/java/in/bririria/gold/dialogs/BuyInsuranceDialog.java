/*
 * Dialog that lists insurance packs in a horizontal RecyclerView and lets the user buy the
 * selected one. The caller sets packs, wallet balance, info URL and callback through chained
 * setters before the dialog is shown, because onCreate reads these fields once. The wallet text
 * and buy button stay hidden until the adapter reports a selection, and they are hidden again when
 * the adapter clears it. A buy click passes the selected pack to the callback and then closes the
 * dialog.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.adapters.InsuranceListAdapter;
import in.bririria.gold.data.models.wallet.InsuranceResponse.InsurancePack;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.ArrayList;
import java.util.Objects;

public class BuyInsuranceDialog extends Dialog {

    /**
     * Every value here is read only in onCreate, so setting it after the dialog's first show has
     * no effect on the views.
     */
    ArrayList<InsurancePack> insurancePacks;
    Callback callback;
    String insuranceInfoUrl;
    Integer walletBalance;
    /**
     * Set and cleared only by the adapter callback; the buy click checks it so it cannot fire
     * without a pack.
     */
    InsurancePack selectedInsurancePack;

    ImageView cancelImageView;
    TextView headingTextView;
    TextView messageTextView;
    TextView validityTextView;
    TextView walletBalanceTextView;
    TextView tncTextView;
    BorderedLayout buyButton;

    public BuyInsuranceDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(this.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Android requires window features to be requested before setContentView adds content, so
        // this order must be kept.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_insurance);
        cancelImageView = findViewById(R.id.cancelButton);
        headingTextView = findViewById(R.id.headerTextView);
        messageTextView = findViewById(R.id.messageTextView);
        validityTextView = findViewById(R.id.validityTextView);
        walletBalanceTextView = findViewById(R.id.amountTextView);
        tncTextView = findViewById(R.id.tncTextView);
        buyButton = findViewById(R.id.buyButton);

        // Hidden at the start because no pack is selected yet; showBuyOption and hideBuyOption
        // change them later.
        walletBalanceTextView.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);

        // Colors only the safety-pack phrase inside the heading string; createFormattedString
        // finds where that phrase sits.
        SpannableString heading = createFormattedString(
                getContext().getResources().getString(R.string.insurance_dialog_heading),
                getContext().getResources().getString(R.string.insurance_safety_pack),
                getContext().getResources().getColor(R.color.active_tournament_card_border));

        headingTextView.setText(heading);
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // When the URL is null or empty, the terms text gets no listener and clicking it does
        // nothing.
        if (insuranceInfoUrl != null && !insuranceInfoUrl.isEmpty()) {
            tncTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception, such as no app being able to open the link, is caught and
                    // dropped, so the click simply has no effect.
                    try {
                        Intent insuranceInfoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(insuranceInfoUrl));
                        getContext().startActivity(insuranceInfoIntent);
                    } catch (Exception exception) {
                    }
                }
            });
        }

        // When no packs are given, the list, the validity text, the wallet text and the buy
        // listener are all skipped, so the dialog shows only its heading and close control.
        if (insurancePacks != null && insurancePacks.size() > 0) {
            RecyclerView insuranceRecyclerView = findViewById(R.id.insurancePackRecyclerView);
            insuranceRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            InsuranceListAdapter insuranceListAdapter = new InsuranceListAdapter(getContext(), insurancePacks,
                    new InsuranceListAdapter.Callback() {
                        @Override
                        public void onInsurancePackSelected(InsurancePack insurancePack) {
                            selectedInsurancePack = insurancePack;
                            showBuyOption();
                        }

                        @Override
                        public void clearSelectedInsurancePack() {
                            selectedInsurancePack = null;
                            hideBuyOption();
                        }
                    });
            insuranceRecyclerView.setAdapter(insuranceListAdapter);

            // The validity line always shows the first pack's message, whichever pack is selected
            // later.
            validityTextView.setText(insurancePacks.get(0).getDisplayMessage());

            // The balance is formatted through Functions.CoinsToRupeeString into the
            // insurance_wallet_balance template; when it is null the text is left as it was in the
            // layout.
            if (walletBalance != null) {
                walletBalanceTextView.setText(String.format(getContext().getString(R.string.insurance_wallet_balance), Functions.CoinsToRupeeString(walletBalance)));
            }

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback runs before dismiss, and nothing happens when either the
                    // callback or the selection is missing.
                    if (callback != null && selectedInsurancePack != null) {
                        callback.onInsuranceBuyClick(selectedInsurancePack);
                        dismiss();
                    }
                }
            });
        }
    }

    private void showBuyOption() {
        walletBalanceTextView.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
    }

    private void hideBuyOption() {
        walletBalanceTextView.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
    }

    /**
     * Each setter returns this so that calls can be chained before show().
     */
    public BuyInsuranceDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public BuyInsuranceDialog setInsurancePacks(ArrayList<InsurancePack> insurancePacks) {
        this.insurancePacks = insurancePacks;
        return this;
    }

    public BuyInsuranceDialog setWalletBalance(Integer walletBalance) {
        this.walletBalance = walletBalance;
        return this;
    }

    public BuyInsuranceDialog setInsuranceInfoUrl(String insuranceInfoUrl) {
        this.insuranceInfoUrl = insuranceInfoUrl;
        return this;
    }

    /**
     * Colors the first occurrence of part in msg, so part must appear in msg. For example, msg
     * "Get Safety Pack now" with part "Safety Pack" gives a start of 4 and a length of 11, and the
     * span covers 4 to 15.
     */
    private SpannableString createFormattedString(String msg, String part, int color) {
        int startingIndex = msg.indexOf(part);
        int partLength = part.length();
        SpannableString spanString = new SpannableString(msg);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spanString.setSpan(colorSpan, startingIndex, startingIndex + partLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    public interface Callback {
        void onInsuranceBuyClick(InsurancePack insurancePack);
    }
}
