/*
 * Builds a confirm/cancel dialog. Chained setters collect its title, message, button labels and
 * callbacks, and onCreate applies them. The message may hold the placeholder %found_state%, which
 * is replaced by the string from setReplaceableString and tinted white. A button appears only when
 * its label was set, and its click goes to the Callback given with that label. openDialog shows
 * the dialog over an Activity and carries over that activity's system UI visibility.
 */
package in.bririria.gold.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

public class VerifyLocationDialog extends Dialog implements
        View.OnClickListener {

    private Context mContext;
    /**
     * Separate callbacks for the positive and negative buttons; either may be null.
     */
    private Callback confirmClick;
    private Callback cancelClick;

    String title;
    String message;
    String posText;
    /**
     * Text that replaces %found_state% in the message.
     */
    String replaceableString;
    String negText;

    public VerifyLocationDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_verify_location);
        TextView titleTextView = findViewById(R.id.dailog_title);
        TextView messageTextView = findViewById(R.id.dailog_message);
        TextView posTextView = findViewById(R.id.dialog_btn_pos_text);
        TextView negTextView = findViewById(R.id.dialog_btn_neg_text);
        BorderedLayout negButton = findViewById(R.id.dialog_btn_neg);
        BorderedLayout posButton = findViewById(R.id.dialog_btn_pos);

        if (title != null) {
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (message != null) {
            // Only the first occurrence is handled. The placeholder is 13 characters long; it is
            // swapped for the replacement text, and the span covers the inserted text. For
            // example, with "Found in %found_state%." and "Goa", start is 9, the 13 placeholder
            // characters become "Goa", and characters 9 to 12 are colored. This branch expects
            // replaceableString to be set whenever the message holds the placeholder.
            if (message.contains("%found_state%")) {
                int start = message.indexOf("%found_state%");
                int end = start + replaceableString.length();
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(message);
                sb.replace(start, start + 13, replaceableString);
                int color = mContext.getResources().getColor(R.color.white);
                sb.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                messageTextView.setText(sb);
            } else {
                // Without the placeholder, the message is parsed as HTML, so markup in the string
                // is rendered.
                messageTextView.setText(Html.fromHtml(replaceableString == null ? message : message.replace("%found_state%", replaceableString)));
            }
        } else {
            messageTextView.setVisibility(View.GONE);
        }


        if (posText != null) {
            posTextView.setText(posText);
            posButton.setOnClickListener(this);
            posButton.setVisibility(View.VISIBLE);
        } else {
            posButton.setVisibility(View.GONE);
        }

        // An empty label hides the negative button, just as null does.
        if (negText != null) {
            if (negText.length() > 0) {
                negTextView.setText(negText);
                negButton.setOnClickListener(this);
                negButton.setVisibility(View.VISIBLE);
            } else {
                negButton.setVisibility(View.GONE);
            }
        } else {
            negButton.setVisibility(View.GONE);
        }

    }

    public VerifyLocationDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public VerifyLocationDialog setContentText(String message) {
        this.message = message;
        return this;
    }

    public VerifyLocationDialog setReplaceableString(String replaceableText) {
        this.replaceableString = replaceableText;
        return this;
    }

    public VerifyLocationDialog setConfirmButton(String text, Callback callback) {
        this.posText = text;
        this.confirmClick = callback;
        return this;
    }

    public VerifyLocationDialog setCancelButton(String text, Callback callback) {
        this.negText = text;
        this.cancelClick = callback;
        return this;
    }


    @Override
    public void onClick(View v) {

        // Each button forwards to its own callback and leaves dismissing to it; a missing callback
        // makes the click do nothing.
        if (v.getId() == R.id.dialog_btn_neg) {
            if (cancelClick != null)
                cancelClick.onClick(this);
        } else if (v.getId() == R.id.dialog_btn_pos) {
            if (confirmClick != null)
                confirmClick.onClick(this);
        } else if (v.getId() == R.id.cancelButton) {
            dismiss();
        }
    }

    /**
     * Needs an Activity context because of the casts. It returns early when the context is null,
     * the activity is finishing or the dialog is already showing, so repeated calls never show it
     * twice.
     */
    public void openDialog() {
        if (mContext == null || ((Activity) mContext).isFinishing() || isShowing())
            return;

        // The window is made non-focusable while it is shown and given the activity's system UI
        // visibility flags, and only then is focus allowed again. This copies the activity's flags
        // before the dialog can take focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        show();
        getWindow().getDecorView().setSystemUiVisibility(((Activity) mContext).getWindow().getDecorView().getSystemUiVisibility());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public interface Callback {
        void onClick(VerifyLocationDialog dialog);
    }
}
