/*
 * Shows a pop-up dialog in one of two modes chosen at construction: an invite card with a header,
 * a partly colored message, an invite button and a close icon, or a progress card with a bar and a
 * percentage label. Callers chain setTickets, setCallback and setProgressCallback before show(),
 * because onCreate reads those fields once when it builds the views. setProgress works only after
 * onCreate has bound the progress views. Each time the dialog starts, its content view plays a
 * pop-in animation.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

public class InvitationDialog extends Dialog {
    public static final int TYPE_INVITE = 0;
    public static final int TYPE_PROGRESS = 1;
    private Context mContext;
    private View mDialogView;
    private ImageView cancelButton;
    private String header;
    private String message;
    private TextView headerTextView, messageTextView, progressTextView;
    private LinearLayout progressLayout, inviteLayout;
    private BorderedLayout inviteButton;
    private ProgressBar progressBar;
    /**
     * onCreate treats TYPE_INVITE as invite mode and every other value, not just TYPE_PROGRESS, as
     * progress mode.
     */
    private int type;
    private Callback inviteCallback;
    private ProgressCompleteCallback completeCallback;

    public InvitationDialog(Context context, int type) {
        super(context);
        mContext = context;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the window background leaves the layout's own drawables as the only visible
        // frame. requestWindowFeature has to run before setContentView, which fixes the order of
        // these steps.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_invite);

        // The content frame is kept so onStart can animate the whole dialog body.
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        cancelButton = findViewById(R.id.cancelButton);
        headerTextView = findViewById(R.id.headerTextView);
        messageTextView = findViewById(R.id.messageTextView);
        progressLayout = findViewById(R.id.progressLayout);
        inviteLayout = findViewById(R.id.inviteLayout);
        inviteButton = findViewById(R.id.inviteButton);
        progressTextView = findViewById(R.id.progressTextView);
        progressBar = findViewById(R.id.progress_bar);

        // Header and message keep the layout's default text unless setTickets filled them before
        // the dialog was first shown.
        if (header != null && !header.isEmpty())
            headerTextView.setText(header);

        // The fixed phrase is colored inside the message, so it must appear in the formatted
        // message text.
        if (message != null && !message.isEmpty())
            messageTextView.setText(createFormattedString(message, "Bririria Gold", mContext.getResources().getColor(R.color.active_tournament_card_border)));

        // Every mode-specific view is hidden first, and then only the views for the chosen mode
        // are shown again.
        inviteLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        if (type == TYPE_INVITE) {
            inviteLayout.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays open after the invite click. Dismissing it is left to the
                    // callback, which receives this dialog.
                    if (inviteCallback != null)
                        inviteCallback.onInviteClick(InvitationDialog.this);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InvitationDialog.this.dismiss();
                }
            });
        } else {
            progressLayout.setVisibility(View.VISIBLE);

            // The completion callback fires as soon as the progress layout is made visible during
            // creation, not when setProgress later reaches any value.
            if (completeCallback != null)
                completeCallback.onProgressComplete(this);
        }
    }

    /**
     * Fills both header and message by putting the ticket count into each format resource, so 3
     * becomes the placeholder value in both strings. It has to be called before show() to take
     * effect.
     */
    public InvitationDialog setTickets(int tickets) {
        header = String.format(mContext.getResources().getString(R.string.invitation_dialog_header), tickets);
        message = String.format(mContext.getResources().getString(R.string.invitation_dialog_text_1), tickets);
        return this;
    }

    public InvitationDialog setCallback(Callback inviteCallback) {
        this.inviteCallback = inviteCallback;
        return this;
    }

    public InvitationDialog setProgressCallback(ProgressCompleteCallback completeCallback) {
        this.completeCallback = completeCallback;
        return this;
    }

    /**
     * Colors the first occurrence of wordToSpan, so the word must occur in text. For example, text
     * "Win big today" with word "big" colors characters 4 to 7.
     */
    public SpannableString createFormattedString(String text, String wordToSpan, int color) {
        int startIndex = text.indexOf(wordToSpan);
        int endIndex = startIndex + wordToSpan.length();
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannable;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Animation mLoadAnimation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        // Runs on every start, so the pop-in replays each time the dialog is shown again.
        mDialogView.setAnimation(mLoadAnimation);
        mDialogView.startAnimation(mLoadAnimation);
    }

    /**
     * Label and bar take the same value, so 42 gives "42 %" and a bar position of 42. The views
     * exist only after onCreate, so call this after show().
     */
    public void setProgress(int percentage) {
        progressTextView.setText(percentage + " %");
        progressBar.setProgress(percentage);
    }

    public interface Callback {
        void onInviteClick(InvitationDialog dialog);
    }

    public interface ProgressCompleteCallback {
        void onProgressComplete(InvitationDialog dialog);
    }
}
