/*
 * Shows a score breakdown (response time, difference, multiplier and final score) with a close
 * icon. setData stores the four strings and returns the dialog. onCreate, run on the first show,
 * writes them into the layout, so the data must be set beforehand.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.gold.R;

public class ScorecardDetailsDialog extends Dialog {
    private Context context;
    private ImageView closeView;
    private TextView responseTimeTextView;
    private TextView totalTimeTextView;
    private TextView differenceTextView;
    private TextView multiplierTextView;
    private TextView finalScoreTextView;
    /**
     * Defaults to empty strings, so a dialog shown without setData displays blank fields instead
     * of failing.
     */
    String responseTime = "";
    String difference = "";
    String multiplier = "";
    String finalScore = "";

    public ScorecardDetailsDialog(Context c) {
        super(c);
        context = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The transparent background leaves only the inflated layout visible. requestWindowFeature
        // must come before setContentView.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_scorecard_details);

        closeView = findViewById(R.id.closeView);
        responseTimeTextView = findViewById(R.id.responseTimeTextView);
        totalTimeTextView = findViewById(R.id.totalTimeTextView);
        differenceTextView = findViewById(R.id.differenceTextView);
        multiplierTextView = findViewById(R.id.multiplierTextView);
        finalScoreTextView = findViewById(R.id.finalScoreTextView);

        responseTimeTextView.setText(responseTime);
        differenceTextView.setText(difference);
        // Appends the multiplier sign, so "1.5" is displayed as "1.5x". With no data set, the view
        // reads just "x".
        multiplierTextView.setText(multiplier + "x");
        finalScoreTextView.setText(finalScore);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public ScorecardDetailsDialog setData(String responseTime, String difference, String multiplier, String finalScore) {
        this.responseTime = responseTime;
        this.difference = difference;
        this.multiplier = multiplier;
        this.finalScore = finalScore;
        return this;
    }

}
