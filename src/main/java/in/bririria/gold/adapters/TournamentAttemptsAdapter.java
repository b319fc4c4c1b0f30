/*
 * Shows one row per tournament attempt in a RecyclerView, reading each row's score from a map
 * keyed by position. The view type marks the single row whose position equals scoringAttempt.
 * onBindViewHolder gives that row the selected palette and every other row the card palette.
 * Tapping a row hands its position back through Callback.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.HashMap;

/**
 * One row per attempt. Keys in scores are 0-based attempt numbers, the same as adapter positions;
 * the row text counts from 1.
 */
public class TournamentAttemptsAdapter extends RecyclerView.Adapter<TournamentAttemptsAdapter.AttemptViewHolder> {

    Context mContext;
    /**
     * Read with the adapter position as key, and its size is the row count, so keys are expected
     * to run from 0 to size-1.
     */
    public HashMap<Integer, Integer> scores;
    public Callback callback;
    /**
     * This position gets the SELECTED view type; a value outside 0 to size-1, such as -1, leaves
     * every row unselected.
     */
    public int scoringAttempt;
    /**
     * View type codes returned by getItemViewType. Only one layout is inflated, so the type only
     * picks the colours in onBindViewHolder.
     */
    public static final int SELECTED = 0;
    public static final int UNSELECTED = 1;


    public interface Callback {
        void onScorecardItemClick(int position);
    }

    public TournamentAttemptsAdapter(Context context, HashMap<Integer, Integer> scores, int scoringAttempt, Callback callback) {
        mContext = context;
        this.scores = scores;
        this.callback = callback;
        this.scoringAttempt = scoringAttempt;


    }

    @Override
    public AttemptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attempt, parent, false);

        return new AttemptViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AttemptViewHolder holder, int position) {

        // Both branches set all four colours, so a recycled holder never keeps the palette of the
        // row it showed before.
        if(holder.getItemViewType() == SELECTED) {
            holder.rowItemLayout.setLayoutColors(mContext.getResources().getColor(R.color.attempt_selected_background), mContext.getResources().getColor(R.color.white), mContext.getResources().getColor(R.color.attempt_selected_shadow));
            holder.attemptTextView.setTextColor(mContext.getResources().getColor(R.color.attempt_selected_shadow));
            holder.scoreTextView.setTextColor(mContext.getResources().getColor(R.color.attempt_selected_shadow));
            holder.scoreLabelTextView.setTextColor(mContext.getResources().getColor(R.color.attempt_selected_shadow));
        } else {
            holder.rowItemLayout.setLayoutColors(mContext.getResources().getColor(R.color.card_foreground_color), mContext.getResources().getColor(R.color.white), mContext.getResources().getColor(R.color.card_shadow_color));
            holder.attemptTextView.setTextColor(mContext.getResources().getColor(R.color.card_text_color));
            holder.scoreTextView.setTextColor(mContext.getResources().getColor(R.color.card_text_color));
            holder.scoreLabelTextView.setTextColor(mContext.getResources().getColor(R.color.card_text_color));
        }

        // Row text counts from 1, so position 0 is formatted into the attempt_no string with the
        // number 1.
        holder.attemptTextView.setText(String.format(mContext.getResources().getString(R.string.attempt_no), position + 1));
        // Position 0 reads key 0. If a key is absent, String.valueOf receives a null Integer and
        // the row shows the text "null".
        holder.scoreTextView.setText(String.valueOf(scores.get(position)));


        holder.rowItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the 0-based attempt number, the same numbering used as keys in scores.
                callback.onScorecardItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Both branches yield scores.size(), so an empty map gives zero rows.
        if (scores.size() > 0)
            return scores.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: scoringAttempt 2 with four rows makes row 2, labelled with 3, SELECTED, and
        // rows 0, 1 and 3 UNSELECTED.
        return position == scoringAttempt ? SELECTED : UNSELECTED;
    }

    class AttemptViewHolder extends RecyclerView.ViewHolder {
        TextView attemptTextView;
        TextView scoreTextView;
        TextView scoreLabelTextView;
        BorderedLayout rowItemLayout;


        public AttemptViewHolder(View view) {
            super(view);

            attemptTextView = view.findViewById(R.id.attemptTextView);
            scoreTextView = view.findViewById(R.id.yourScoreTextView);
            rowItemLayout = view.findViewById(R.id.rowItemLayout);
            scoreLabelTextView = view.findViewById(R.id.score_label);

        }
    }
}
