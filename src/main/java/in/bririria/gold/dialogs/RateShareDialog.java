/*
 * Builds a pop-in dialog with up to three text lines, a share button, a rate button and a close
 * icon. The setters only store strings and callbacks in fields and return the dialog for chaining.
 * onCreate, which runs on the first show, copies those fields into the inflated views, so the
 * setters must be called before the dialog is first shown. onClick routes each tap by view id to
 * the stored callback, and onStart replays the pop-in animation each time the dialog starts.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

/**
 * Implements the click listener itself so the share, rate and cancel views share one handler that
 * tells them apart by id.
 */
public class RateShareDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    private View mDialogView;

    private ImageView cancelButton;
    private BorderedLayout btnShare;
    private BorderedLayout btnRate;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_4;
    String amount_text;
    private TextView shateButtonText;
    private TextView rateButtonText;
    String shareText;
    String rateText;

    String text_1;
    String text_2;

    private Callback shareClick;
    private Callback rateClick;

    public RateShareDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog background behind it.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_rate_share);

        // Keeps the content root so onStart can animate the whole dialog body.
        this.mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        this.cancelButton = findViewById(R.id.cancelButton);
        this.tv_1 = findViewById(R.id.dialog_text_1);
        this.tv_2 = findViewById(R.id.dialog_text_2);
        this.tv_4 = findViewById(R.id.dialog_text_4);
        this.shateButtonText = findViewById(R.id.dialog_btn_pos_text);
        this.rateButtonText = findViewById(R.id.dialog_btn_neg_text);
        this.btnShare = findViewById(R.id.dialog_btn_pos);
        this.btnRate = findViewById(R.id.dialog_btn_neg);

        // A null or empty string leaves the layout's own text in place; for example, setText1("")
        // keeps whatever dialog_text_1 shows by default.
        if (!(text_1 == null || text_1.isEmpty()))
            this.tv_1.setText(text_1);
        if (!(text_2 == null || text_2.isEmpty()))
            this.tv_2.setText(text_2);
        if (!(amount_text == null || amount_text.isEmpty()))
            this.tv_4.setText(amount_text);

        // A button is wired only when it has a label. Without one it is set to GONE, so it takes
        // no space and its callback can never be reached.
        if (!(shareText == null || shareText.isEmpty())) {
            this.shateButtonText.setText(shareText);
            this.btnShare.setOnClickListener(this);
        } else {
            this.btnShare.setVisibility(View.GONE);
        }

        if (!(rateText == null || rateText.isEmpty())) {
            this.rateButtonText.setText(rateText);
            this.btnRate.setOnClickListener(this);
        } else {
            this.btnRate.setVisibility(View.GONE);
        }

        this.cancelButton.setOnClickListener(this);
    }


    public RateShareDialog setText1(String text1) {
        this.text_1 = text1;
        return this;
    }

    public RateShareDialog setText2(String text2) {
        this.text_2 = text2;
        return this;
    }

    public RateShareDialog setAmountText(String amount_text) {
        this.amount_text = amount_text;
        return this;
    }

    /**
     * Sets all three text lines at once, with the same effect as calling setText1, setText2 and
     * setAmountText in turn.
     */
    public RateShareDialog setShareRateText(String text1, String text2, String amount_text) {
        this.text_1 = text1;
        this.text_2 = text2;
        this.amount_text = amount_text;
        return this;
    }

    public RateShareDialog setShareButton(String text, Callback shareClick) {
        this.shareText = text;
        this.shareClick = shareClick;
        return this;
    }

    public RateShareDialog setRateButton(String text, Callback rateClick) {
        this.rateText = text;
        this.rateClick = rateClick;
        return this;
    }

    @Override
    public void onClick(View v) {
        // The negative-id button is the rate button and the positive-id one is share, matching the
        // ids bound in onCreate. Neither branch dismisses the dialog; the callback decides whether
        // to do so through the dialog it receives.
        if (v.getId() == R.id.dialog_btn_neg) {
            if (rateClick != null)
                rateClick.onClick(this);
        } else if (v.getId() == R.id.dialog_btn_pos) {
            if (shareClick != null)
                shareClick.onClick(this);
        } else if (v.getId() == R.id.cancelButton) {
            dismiss();
        }
    }

    /**
     * Receives the dialog itself, so the handler can dismiss it after a tap.
     */
    public interface Callback {
        void onClick(RateShareDialog dialog);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so re-showing the dialog replays the pop-in.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        this.mDialogView.setAnimation(animation);
        this.mDialogView.startAnimation(animation);
    }
}
