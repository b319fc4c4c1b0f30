/*
 * Shows an offer pop-up with an optional message, coupon line and validity line, plus a redeem
 * button and a close icon. The three texts are set through chained setters before show(). onCreate
 * fills each view once and hides any view whose text is still null. Clicks from both buttons go
 * through the single onClick, and the pop-in animation replays on each start.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

public class OfferDialog extends Dialog implements View.OnClickListener {

    /**
     * These texts are read only in onCreate. Null hides the matching row, while an empty string
     * still shows an empty row.
     */
    String couponCode;
    String messageString;
    String validityString;
    private Context mContext;
    private View mDialogView;
    private BorderedLayout dialogButtonOne;
    private ImageView close;
    private TextView messageTextView, validityTextView, couponTextView;
    private Callback callback;

    public OfferDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_offer);

        // The content frame is kept for the pop-in animation started in onStart.
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        messageTextView = findViewById(R.id.messageTextView);
        couponTextView = findViewById(R.id.couponTextView);
        validityTextView = findViewById(R.id.validityTextView);

        dialogButtonOne = findViewById(R.id.dialogButtonOne);
        // The redeem button and the close icon share this class's onClick, which tells them apart
        // by view id.
        dialogButtonOne.setOnClickListener(this);

        close = findViewById(R.id.cancelButton);
        close.setOnClickListener(this);

        if (messageString != null)
            messageTextView.setText(messageString);
        else
            messageTextView.setVisibility(View.GONE);

        // The code is placed into a format resource and then colored. The coloring assumes the
        // code sits at the very end of the formatted text.
        if (couponCode != null) {
            String text = String.format(mContext.getResources().getString(R.string.offer_dialog_coupon_code), couponCode);
            couponTextView.setText(createFormattedString(text, couponCode, mContext.getResources().getColor(R.color.expired_tournament_card_border)));
        } else {
            couponTextView.setVisibility(View.GONE);
        }

        if (validityString != null)
            validityTextView.setText(validityString);
        else
            validityTextView.setVisibility(View.GONE);
    }

    public OfferDialog setValidityString(String string) {
        validityString = string;
        return this;
    }

    public OfferDialog setMessage(String message) {
        messageString = message;
        return this;
    }

    public OfferDialog setCouponCode(String text) {
        couponCode = text;
        return this;
    }

    public OfferDialog setCallbacks(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Close dismisses the dialog. The redeem button only notifies the callback, if one is set, and
     * leaves dismissing to it.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            dismiss();
        } else if (v.getId() == R.id.dialogButtonOne) {
            if (callback != null)
                callback.onRedeemNowClick(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start, so reshowing a dismissed dialog animates it again.
        Animation mLoadAnimation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        mDialogView.setAnimation(mLoadAnimation);
        mDialogView.startAnimation(mLoadAnimation);
    }

    /**
     * Colors the last wordToSpan.length() characters without searching for the word. For example,
     * text "Use code ABC" (12 characters) with word "ABC" gives a span from 9 to 12.
     */
    public SpannableString createFormattedString(String text, String wordToSpan, int color) {
        int startIndex = text.length() - wordToSpan.length();
        int endIndex = text.length();
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannable;
    }

    public interface Callback {
        void onRedeemNowClick(OfferDialog dialog);
    }
}
