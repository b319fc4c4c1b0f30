/*
 * Shows an update prompt. Chained setters store the title, message and update name, and onCreate
 * copies them into the layout, so they must be set before the dialog is first shown; a null value
 * hides its view. Clicks on the close, website and download buttons go to the Callback given
 * through setCallback. Choosing download hands off to the callback and swaps the buttons for a
 * progress row, which the caller then drives through setProgress. Each time the dialog starts, a
 * pop-in animation plays on its content view.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

public class UpdateDialog extends Dialog implements
        View.OnClickListener {

    /**
     * Kept so onStart can load the pop-in animation.
     */
    private Context mContext;
    private Callback updateCallback;
    /**
     * The window's content view, found in onCreate and animated in onStart, which runs after it.
     */
    private View mDialogView;

    private TextView titleText;
    private TextView messageTextView;
    private TextView updateNameTextView;


    private BorderedLayout websiteButton;
    private BorderedLayout downloadButton;
    private ImageView close;

    private TextView progressTextView;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private LinearLayout updateLayout;

    /**
     * Read only once, in onCreate; null means the matching view is hidden.
     */
    String title;
    String messageText;
    String updateName;

    public UpdateDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);

        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        close = findViewById(R.id.cancelButton);

        titleText = findViewById(R.id.headerTextView);
        messageTextView = findViewById(R.id.messageTextView);

        websiteButton = findViewById(R.id.websiteButton);

        updateNameTextView = findViewById(R.id.updateNameTextView);
        updateLayout = findViewById(R.id.updateLayout);

        downloadButton = findViewById(R.id.downloadButton);
        progressLayout = findViewById(R.id.progressLayout);
        progressTextView = findViewById(R.id.progressTextView);
        progressBar = findViewById(R.id.progress_bar);

        if (title != null) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }

        if (messageText != null) {
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setText(messageText);
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        if (updateName != null) {
            updateNameTextView.setVisibility(View.VISIBLE);
            updateNameTextView.setText(updateName);
        } else {
            updateNameTextView.setVisibility(View.GONE);
        }


        close.setOnClickListener(this);
        websiteButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    /**
     * Chainable; it takes effect only if called before onCreate runs.
     */
    public UpdateDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public UpdateDialog setMessageText(String messageText) {
        this.messageText = messageText;
        return this;
    }

    public UpdateDialog setUpdateName(String updateName) {
        this.updateName = updateName;
        return this;
    }

    /**
     * Dispatches by view id to the matching callback method.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            updateCallback.onCancelClick(this);
        } else if (v.getId() == R.id.websiteButton) {
            updateCallback.onLinkUpdateClick(this);
        } else if (v.getId() == R.id.downloadButton) {
            // After the callback fires, the progress row appears and the download, website and
            // close buttons are hidden, so the user cannot leave or start again while the download
            // runs. If no callback is set, the click changes nothing.
            if (updateCallback != null) {
                updateCallback.onInAppUpdateClick(this);
                progressLayout.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                websiteButton.setVisibility(View.GONE);
                close.setVisibility(View.GONE);
            }

        }
    }


    public UpdateDialog setCallback(Callback callback) {
        this.updateCallback = callback;
        return this;
    }

    public interface Callback {
        void onCancelClick(UpdateDialog dialog);

        void onLinkUpdateClick(UpdateDialog dialog);

        void onInAppUpdateClick(UpdateDialog dialog);
    }

    /**
     * Expects a value within the bar's range, 0 to 100 by default; for example, 42 shows "42 %"
     * and fills the bar to 42. It works only after onCreate has bound the views.
     */
    public void setProgress(int progress) {
        progressTextView.setText(progress + " %");
        progressBar.setProgress(progress);
    }

    /**
     * The animation runs on every start, so showing the same dialog again replays the pop-in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        mDialogView.setAnimation(animation);
        mDialogView.startAnimation(animation);
    }
}
