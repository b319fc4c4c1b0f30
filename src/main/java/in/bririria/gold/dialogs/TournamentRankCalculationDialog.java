/*
 * Shows a tournament score, an optional countdown, and a notice that appears when the player is
 * not entitled to a prize. setScore stores all inputs. onCreate, run on the first show, applies
 * them, starts the countdown and arranges for Callback.onComplete to run when it ends. The dismiss
 * override stops the countdown, and onStart replays the pop-in animation.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.customCountdownView.CountdownView;

import java.util.Objects;

public class TournamentRankCalculationDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    private View mDialogView;

    private ImageView close;
    private TextView scoreText;

    Long countdownTime;
    String score;

    private Callback callback;

    private CountdownView rankCalculationCountdown;
    /**
     * Defaults to true, so without setScore the not-entitled notice stays hidden.
     */
    private Boolean isEntitled = true;
    private RelativeLayout prizeEntitleLayout;

    public TournamentRankCalculationDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_tournament_rank_calculation);

        this.mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        this.scoreText = findViewById(R.id.dialog_score);
        this.close = findViewById(R.id.cancelButton);
        this.prizeEntitleLayout = findViewById(R.id.prize_entitle_layout);
        this.rankCalculationCountdown = findViewById(R.id.rankCalculationCountdown);

        if (score != null) {
            this.scoreText.setText(score);
        } else {
            this.scoreText.setVisibility(View.GONE);
        }

        // The sense is inverted: entitled players see no notice, and the layout appears only when
        // isEntitled is false.
        if (isEntitled) {
            prizeEntitleLayout.setVisibility(View.GONE);
        } else {
            prizeEntitleLayout.setVisibility(View.VISIBLE);
        }

        // A null time hides the countdown and never calls the callback. Otherwise the callback
        // must be non-null, since onEnd calls it without a check.
        if (countdownTime != null) {
            rankCalculationCountdown.start(countdownTime);
            rankCalculationCountdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                @Override
                public void onEnd(CountdownView cv) {
                    callback.onComplete();
                }
            });
        } else {
            rankCalculationCountdown.setVisibility(View.GONE);
        }

        this.close.setOnClickListener(this);
    }

    /**
     * Takes all four values together. isEntitled is a primitive here, so it always gets a value,
     * while countdownTime may be null.
     */
    public TournamentRankCalculationDialog setScore(String msg, boolean isEntitled, Long countdownTime, Callback callback) {
        this.score = msg;
        this.isEntitled = isEntitled;
        this.countdownTime = countdownTime;
        this.callback = callback;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        this.mDialogView.setAnimation(animation);
        this.mDialogView.startAnimation(animation);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The null check covers a dismiss that happens before onCreate has found the view. stop
        // halts the countdown view once the dialog is closed.
        if (this.rankCalculationCountdown != null)
            this.rankCalculationCountdown.stop();
    }

    /**
     * Invoked when the countdown view reports its end.
     */
    public interface Callback {
        void onComplete();
    }
}
