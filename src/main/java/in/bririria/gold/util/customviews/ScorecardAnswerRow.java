/*
 * A row for one scorecard answer. It only inflates its layout and exposes the bordered frame, the
 * text view and the image view through getters, so callers fill and style those views themselves.
 */
package in.bririria.gold.util.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.gold.R;

public class ScorecardAnswerRow extends FrameLayout {

    BorderedLayout layout;
    TextView answerTextView;
    ImageView imageView;

    public ScorecardAnswerRow(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_scorecard_answer_row, this, true);
        layout = findViewById(R.id.answerLayout);
        answerTextView = findViewById(R.id.answerTextView);
        imageView = findViewById(R.id.answerImageView);

    }

    public BorderedLayout getLayout() {
        return layout;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getAnswerTextView() {
        return answerTextView;
    }
}
