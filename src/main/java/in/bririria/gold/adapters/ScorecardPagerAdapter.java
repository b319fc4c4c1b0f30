/*
 * Builds one scorecard page per entry: it works out whether the question was skipped, timed out,
 * answered right or answered wrong, and fills the result, response time, score and multiplier
 * views to match. A tap on the page opens a details dialog with the same computed strings, and the
 * page's QuestionView is loaded from the entry. When a page is destroyed, its media player is
 * paused before the view is removed from the container.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import in.bririria.gold.R;
import in.bririria.gold.data.models.tournaments.QuestionBaseObject;
import in.bririria.gold.data.models.tournaments.ScorecardResponse;
import in.bririria.gold.dialogs.ScorecardDetailsDialog;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.QuestionView;

import java.util.ArrayList;

public class ScorecardPagerAdapter extends PagerAdapter {

    Context mContext;
    private ArrayList<ScorecardResponse.ScorecardEntry> scorecardEntries;
    /**
     * State codes for setColors; only ANSWER_RIGHT and ANSWER_WRONG are passed by setViews.
     */
    private int OPTION = 0;
    private int RESPONSE = 1;
    private int ANSWER_SKIP = 2;
    private int ANSWER_WRONG = 3;
    private int ANSWER_RIGHT = 4;
    String fileName;

    public ScorecardPagerAdapter(Context context, ArrayList<ScorecardResponse.ScorecardEntry> scorecardEntries , String fileName) {
        mContext = context;
        this.scorecardEntries = scorecardEntries;
        this.fileName = fileName;
    }

    @Override
    public int getCount() {
        return scorecardEntries.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_scorecard, container, false);
        container.addView(view);
        setViews(view, scorecardEntries.get(position), position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pausing first stops any playback in a page that is being torn down, since removeView
        // alone does not touch the player.
        View v = (View) object;
        pauseMediaPlayer(v);
        container.removeView(v);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The score is (1000 - responseTime) * factor for a right answer, else 0. For example,
     * responseTime 250 with factor 2 shows "2.5s", difference 750 and score 1500. A responseTime
     * of exactly 1000 is handled as time limit exceeded, and skipping takes precedence over both.
     */
    private void setViews(View view, ScorecardResponse.ScorecardEntry scorecardEntry, int position) {
        final BorderedLayout fragmentLayout = view.findViewById(R.id.fragmentLayout);
        BorderedLayout answerInfoLayout = view.findViewById(R.id.answerInfoLayout);
        TextView answerInfoCount = view.findViewById(R.id.answerInfoCount);
        TextView yourResponseTextView = view.findViewById(R.id.yourResponseTextView);
        TextView responseTimeTextView = view.findViewById(R.id.responseTimeTextView);
        TextView yourScoreTextView = view.findViewById(R.id.yourScoreTextView);
        TextView factorTextView = view.findViewById(R.id.factorTextView);
        QuestionView questionCard = view.findViewById(R.id.questionCard);
        final String multiplier = String.valueOf(scorecardEntry.factor);

        String responseTime = "NA";
        String difference = "NA";
        String finalScore = "NA";
        // The skipped branch sets no colors on answerInfoLayout, so it keeps the colors it has
        // after inflation.
        if (scorecardEntry.isSkipped()) {
            yourResponseTextView.setText(mContext.getResources().getString(R.string.scorecard_answer_skip));
            yourScoreTextView.setText("0");
            responseTimeTextView.setText("NA");
            answerInfoCount.setText(String.valueOf(position + 1));
            finalScore = "0";
        } else if (scorecardEntry.getResponseTime() != 1000) {
            if (scorecardEntry.answerIndex.equals(scorecardEntry.responseIndex)) {
                responseTime = scorecardEntry.getResponseTime() + "";
                difference = (1000 - scorecardEntry.getResponseTime()) + "";
                finalScore = (1000 - scorecardEntry.getResponseTime()) * scorecardEntry.factor + "";
                yourResponseTextView.setText(mContext.getResources().getString(R.string.scorecard_answer_right));
                // The raw time is divided by 100 for display, so 250 is shown as "2.5s".
                responseTimeTextView.setText(String.format("%ss", (double) (scorecardEntry.getResponseTime()) / 100));
                yourScoreTextView.setText(String.valueOf((1000 - scorecardEntry.getResponseTime()) * scorecardEntry.factor));
                answerInfoCount.setText(String.valueOf(position + 1));
                setColors(answerInfoLayout, ANSWER_RIGHT);
            } else {
                responseTime = scorecardEntry.getResponseTime() + "";
                difference = "NA";
                finalScore = "0";
                yourResponseTextView.setText(mContext.getResources().getString(R.string.scorecard_answer_wrong));
                responseTimeTextView.setText(String.format("%ss", (double) scorecardEntry.getResponseTime() / 100));
                yourScoreTextView.setText("0");
                answerInfoCount.setText(String.valueOf(position + 1));
                setColors(answerInfoLayout, ANSWER_WRONG);
            }
        } else {
            responseTime = "NA";
            difference = "NA";
            finalScore = "0";
            yourResponseTextView.setText(mContext.getResources().getString(R.string.scorecard_time_limit_exceeded));
            responseTimeTextView.setText("NA");
            yourScoreTextView.setText("0");
            answerInfoCount.setText(String.valueOf(position + 1));
            if (scorecardEntry.answerIndex.equals(scorecardEntry.responseIndex)) {
                setColors(answerInfoLayout, ANSWER_RIGHT);
            } else {
                setColors(answerInfoLayout, ANSWER_WRONG);
            }
        }
        factorTextView.setText(String.format("%sx", multiplier));
        // Final copies are needed because the anonymous click listener can only capture
        // effectively final locals, and these three are reassigned above.
        final String finalResponseTime = responseTime;
        final String finalDifference = difference;
        final String finalFinalScore = finalScore;
        fragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ScorecardDetailsDialog(mContext).setData(finalResponseTime, finalDifference, multiplier, finalFinalScore).show();
            }
        });
        // The question is rebuilt from the scorecard entry rather than loaded separately, and the
        // adapter's fileName and total page count are passed to the card along with the entry.
        QuestionBaseObject questionObject = QuestionBaseObject.getQuestionObject(scorecardEntry);
        questionObject.setIndex(-1);
        questionCard.loadQuestion(questionObject, fileName, getCount(), true, scorecardEntry, null);
    }

    /**
     * Maps a state to a button, border and shadow color triple: RESPONSE to the active palette,
     * OPTION and ANSWER_SKIP to the expired palette, ANSWER_WRONG to the promo banner palette, and
     * ANSWER_RIGHT to the relive palette. Any other value leaves the layout unchanged.
     */
    private void setColors(BorderedLayout layout, int state) {
        if (state == RESPONSE) {
            layout.setLayoutColors(mContext.getResources().getColor(R.color.active_tournament_card_button), mContext.getResources().getColor(R.color.active_tournament_card_border), mContext.getResources().getColor(R.color.active_tournament_card_shadow));
        } else if (state == OPTION || state == ANSWER_SKIP) {
            layout.setLayoutColors(mContext.getResources().getColor(R.color.expired_tournament_card_button), mContext.getResources().getColor(R.color.expired_tournament_card_border), mContext.getResources().getColor(R.color.expired_tournament_card_shadow));
        } else if (state == ANSWER_WRONG) {
            layout.setLayoutColors(mContext.getResources().getColor(R.color.promo_banner_color_button), mContext.getResources().getColor(R.color.promo_banner_color_border), mContext.getResources().getColor(R.color.promo_banner_color_shadow));
        } else if (state == ANSWER_RIGHT) {
            layout.setLayoutColors(mContext.getResources().getColor(R.color.relive_tournament_card_button), mContext.getResources().getColor(R.color.relive_tournament_card_border), mContext.getResources().getColor(R.color.relive_tournament_card_shadow));
        }
    }

    public void pauseMediaPlayer(View v) {
        // Any exception while finding or pausing the card's player is swallowed, so destroyItem
        // always goes on to remove the view.
        try {
            ((QuestionView) v.findViewById(R.id.questionCard)).pauseMediaPlayer();
        } catch (Exception e) {
        }

    }
}
