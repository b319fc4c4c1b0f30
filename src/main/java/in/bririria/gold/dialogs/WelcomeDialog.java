/*
 * Greets the user with a ticket count and a message. setTickets or setMessage compose these before
 * the dialog is shown, and onCreate copies them into the layout; a null string hides its view. The
 * close button and the first button dismiss the dialog, while the second passes it to an Options
 * listener without dismissing. A pop-in animation plays on the content view whenever the dialog
 * starts.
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

public class WelcomeDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private Options options;
    private View mDialogView;
    private BorderedLayout dialogButtonOne, dialogButtonTwo;
    private ImageView close;
    /**
     * Filled by the setters and read once, in onCreate.
     */
    String ticketsString;
    String messageString;
    private TextView ticketTextView, messageTextView;

    public WelcomeDialog(Context context) {
        super(context);
        this.mContext = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_welcome);

        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        ticketTextView = findViewById(R.id.ticketsTextView);
        messageTextView = findViewById(R.id.messageTextView);

        dialogButtonOne = findViewById(R.id.dialogButtonOne);
        dialogButtonTwo = findViewById(R.id.dialogButtonTwo);

        dialogButtonOne.setOnClickListener(this);
        dialogButtonTwo.setOnClickListener(this);

        close = findViewById(R.id.cancelButton);
        close.setOnClickListener(this);

        if (ticketsString != null) {
            ticketTextView.setText(ticketsString);
        } else {
            ticketTextView.setVisibility(View.GONE);
        }

        if (messageString != null) {
            messageTextView.setText(messageString);
        } else {
            messageTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Uses the plural resource pair for more than one ticket and the singular pair otherwise, so 0
     * and 1 both get the singular text; for example, 3 formats both _2 strings with 3. It uses the
     * constructor's context, so it works before the dialog is created.
     */
    public WelcomeDialog setTickets(int tickets) {
        if (tickets > 1) {
            ticketsString = String.format(mContext.getResources().getString(R.string.welcome_dialog_tickets_2), tickets);
            messageString = String.format(mContext.getResources().getString(R.string.welcome_dialog_message_2), tickets);
        } else {
            ticketsString = String.format(mContext.getResources().getString(R.string.welcome_dialog_tickets), tickets);
            messageString = String.format(mContext.getResources().getString(R.string.welcome_dialog_message), tickets);
        }

        return this;
    }

    /**
     * Replaces only the message; calling it after setTickets overrides the composed message but
     * keeps the ticket line.
     */
    public WelcomeDialog setMessage(String message) {
        this.messageString = message;
        return this;
    }

    public WelcomeDialog setCallbacks(Options options) {
        this.options = options;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            dismiss();
        } else if (v.getId() == R.id.dialogButtonOne) {
            dismiss();
        } else if (v.getId() == R.id.dialogButtonTwo) {
            // The listener decides whether to dismiss; with no listener set, the click does
            // nothing.
            if (options != null)
                options.onHowToPlayClick(this);
        }
    }

    public interface Options {
        void onHowToPlayClick(WelcomeDialog welcomeDialog);
    }

    /**
     * onCreate has already set mDialogView by the time onStart first runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        mDialogView.setAnimation(animation);
        mDialogView.startAnimation(animation);
    }

}
