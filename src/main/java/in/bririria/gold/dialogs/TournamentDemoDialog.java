/*
 * Pop-in dialog showing a tournament title, an optional confirm button and a close icon.
 * setTitleText and setConfirmButton store values that onCreate, run on the first show, applies to
 * the views. onClick routes the confirm tap to the stored callback and the close tap to dismiss,
 * and onStart replays the pop-in animation.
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

public class TournamentDemoDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    private View mDialogView;

    private ImageView cancelButton;
    private BorderedLayout btnPositive;
    private TextView titleText;

    String posText;

    String title;

    private Callback confirmClick;

    public TournamentDemoDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent background and no title bar; the feature request must come before
        // setContentView.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_tournament_demo);

        this.mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        this.dialogImage = findViewById(R.id.dialog_image);
        this.titleText = findViewById(R.id.tournamentNameTextView);
        this.posButtonText = findViewById(R.id.dialog_btn_pos_text);
        this.btnPositive = findViewById(R.id.dialog_btn_pos);

        this.cancelButton = findViewById(R.id.cancelButton);
        this.cancelButton.setOnClickListener(this);

        // Only null hides the title; an empty string keeps the view visible with no text.
        if (title != null) {
            this.titleText.setText(title);
        } else {
            this.titleText.setVisibility(View.GONE);
        }

        // The confirm button is shown and wired only when a label was given, so with a null label
        // the callback can never be reached.
        if (posText != null) {
            this.posButtonText.setText(posText);
            this.btnPositive.setOnClickListener(this);
        } else {
            this.btnPositive.setVisibility(View.GONE);
        }
    }

    public interface Callback {
        void onClick(TournamentDemoDialog dialog);
    }

    public TournamentDemoDialog setTitleText(String msg) {
        this.title = msg;
        return this;
    }

    /**
     * Label and callback are set together, so a visible button always carries the callback passed
     * here, which may itself be null.
     */
    public TournamentDemoDialog setConfirmButton(String text, Callback callback) {
        this.posText = text;
        this.confirmClick = callback;
        return this;
    }

    @Override
    public void onClick(View v) {
        // With a null callback the confirm tap does nothing and the dialog stays open.
        if (v.getId() == R.id.dialog_btn_pos) {
            if (confirmClick != null)
                confirmClick.onClick(this);
        } else if (v.getId() == R.id.cancelButton) {
            dismiss();
        }
    }

    /**
     * These fields are assigned in onCreate like the other views; field order does not matter in
     * Java.
     */
    private ImageView dialogImage;
    private TextView posButtonText;


    @Override
    protected void onStart() {
        super.onStart();
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        this.mDialogView.setAnimation(animation);
        this.mDialogView.startAnimation(animation);
    }
}
