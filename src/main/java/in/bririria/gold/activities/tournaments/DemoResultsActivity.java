/*
 * Shows the result of a demo round from a scorecard passed as JSON in the intent. onCreate binds
 * the views and decodes the scorecard. populateBanner then tallies correct answers, time and score
 * against the best possible score, and setDemoResult picks one of four performance tiers from
 * their ratio. The buttons reopen the demo lobby for the same topic, open the scorecard screen
 * with this screen's extras, or close.
 */
package in.bririria.gold.activities.tournaments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.gold.R;
import in.bririria.gold.data.models.tournaments.ScorecardResponse;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.ArrayList;
import java.util.List;

public class DemoResultsActivity extends AppCompatActivity implements View.OnClickListener {
    TextView performanceTextView;
    ImageView performanceIconImageView;
    TextView messageTextView;
    TextView totalScoreTextView;
    TextView correctTextView;
    TextView responseTimeTextView;
    TextView headingText;
    BorderedLayout buttonRetry;
    BorderedLayout buttonScoreboard;
    BorderedLayout buttonPlayReal;
    ArrayList<ScorecardResponse.ScorecardEntry> scorecard;
    /**
     * -1 when no topic extra is passed; forwarded unchanged on retry.
     */
    Integer demoTournamentTopic = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_results);
        performanceTextView = findViewById(R.id.performanceText);
        performanceIconImageView = findViewById(R.id.performanceIcon);
        messageTextView = findViewById(R.id.messageTextView);
        totalScoreTextView = findViewById(R.id.totalScoreTextView);
        correctTextView = findViewById(R.id.correctTextView);
        responseTimeTextView = findViewById(R.id.responseTimeTextView);
        headingText = findViewById(R.id.dialog_text_1);
        buttonRetry = findViewById(R.id.retryButton);
        buttonScoreboard = findViewById(R.id.scoreboardButton);
        buttonPlayReal = findViewById(R.id.playRealButton);
        buttonRetry.setOnClickListener(this);
        buttonScoreboard.setOnClickListener(this);
        buttonPlayReal.setOnClickListener(this);
        demoTournamentTopic = getIntent().getIntExtra("tournamentTopic", -1);
        String json = getIntent().getStringExtra("tournamentScorecard");
        scorecard = new Gson().fromJson(json, new TypeToken<ArrayList<ScorecardResponse.ScorecardEntry>>() {
        }.getType());
        populateBanner(scorecard);
    }

    @Override
    public void onClick(View v) {
        // Retry rebuilds the lobby intent as a demo with the same topic and assets URL, and
        // finishes so results do not stack up.
        if (v.getId() == R.id.retryButton) {
            startActivity(new Intent(this, DemoReliveLobbyActivity.class)
                    .putExtra("tournamentType", "demo")
                    .putExtra("tournamentTopic", demoTournamentTopic)
                    .putExtra("tournamentAssetsUrl", getIntent().getStringExtra("tournamentAssetsUrl")));
            finish();
        } else if (v.getId() == R.id.scoreboardButton) {
            // Copying the incoming intent carries every extra, including the scorecard JSON, to
            // ScorecardActivity; only the target class changes.
            Intent intent = new Intent(getIntent());
            intent.setComponent(new ComponentName(this, ScorecardActivity.class));
            startActivity(intent);
        } else if (v.getId() == R.id.playRealButton) {
            finish();
        }
    }

    /**
     * Sums per-entry results. Skipped or wrong answers still count toward count and maxScore but
     * add no score or time.
     */
    private void populateBanner(List<ScorecardResponse.ScorecardEntry> scorecard) {
        int correct = 0, count = 0, time = 0, score = 0, maxScore = 0;
        for (ScorecardResponse.ScorecardEntry entry : scorecard) {
            if (!entry.isSkipped) {
                if (entry.answerIndex.equals(entry.responseIndex)) {
                    correct++;
                    // Score and time come from getResponseTime. Time only accumulates for correct
                    // answers, so the shown time ignores wrong and skipped ones.
                    score += (1000L - entry.getResponseTime()) * entry.factor;
                    time += entry.getResponseTime();
                }
            }
            // Each question can earn at most 1000 times its factor. Example: factors 1 and 2 give
            // maxScore 3000 even if the second was skipped.
            maxScore += entry.factor * 1000;
            count++;
        }
        String correctText = "" + correct;
        String correctOfCountText = correct + "/" + count;
        SpannableString correctSpan = new SpannableString(correctOfCountText);
        // In "1/2" the "1" keeps full size and "/2" is drawn at 0.7 of it.
        correctSpan.setSpan(new RelativeSizeSpan(1f), 0, correctText.length(), 0);
        correctSpan.setSpan(new RelativeSizeSpan(0.7f), correctText.length(), correctSpan.length(), 0);
        correctTextView.setText(correctSpan);
        responseTimeTextView.setText(String.valueOf(time));
        totalScoreTextView.setText(String.valueOf(score));
        setDemoResult(score, maxScore);
    }

    /**
     * Picks a tier by comparing score with fractions of maxScore. All comparisons are strict, so
     * with maxScore 3000 a score of exactly 2700 lands in the 0.7 tier, not the top one.
     */
    void setDemoResult(int score, int maxScore) {
        if (score > 0.9 * maxScore) {
            performanceIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.demo_play_icon1));
            performanceTextView.setText(getResources().getString(R.string.tournament_demo_header_1));
            performanceTextView.setTextColor(getResources().getColor(R.color.promo_banner_color_border));
            performanceTextView.setShadowLayer(1.0f, 0.0f, 10.0f, getResources().getColor(R.color.promo_banner_color_shadow));
            messageTextView.setText(getResources().getString(R.string.tournament_demo_message_1));
            // Only the top tier hides the retry button.
            buttonRetry.setVisibility(View.GONE);
        } else if (score > 0.7 * maxScore) {
            performanceIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.demo_play_icon1));
            performanceTextView.setText(getResources().getString(R.string.tournament_demo_header_2));
            performanceTextView.setTextColor(getResources().getColor(R.color.promo_banner_color_border));
            performanceTextView.setShadowLayer(1.0f, 0.0f, 10.0f, getResources().getColor(R.color.promo_banner_color_shadow));
            messageTextView.setText(getResources().getString(R.string.tournament_demo_message_2));
        } else if (score > 0.5 * maxScore) {
            performanceIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.demo_play_icon2));
            performanceTextView.setText(getResources().getString(R.string.tournament_demo_header_3));
            performanceTextView.setTextColor(getResources().getColor(R.color.active_tournament_card_border));
            performanceTextView.setShadowLayer(1.0f, 0.0f, 10.0f, getResources().getColor(R.color.active_tournament_card_shadow));
            messageTextView.setText(getResources().getString(R.string.tournament_demo_message_2));
        } else {
            performanceIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.demo_play_icon3));
            // The lowest tier reuses the layout with the icon flipped vertically, and it is the
            // only tier that also changes the heading text.
            performanceIconImageView.setScaleY(-1);
            headingText.setText(getResources().getString(R.string.tournament_demo_header_4));
            performanceTextView.setText(getResources().getString(R.string.tournament_demo_header_5));
            performanceTextView.setTextColor(getResources().getColor(R.color.relive_tournament_card_border));
            performanceTextView.setShadowLayer(1.0f, 0.0f, 10.0f, getResources().getColor(R.color.relive_tournament_card_shadow));
            messageTextView.setText(getResources().getString(R.string.tournament_demo_message_3));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
