/*
 * Shows a tournament's prize table together with the rules that decide who qualifies for a prize.
 * A caller first passes the tournament to setMiniTournament or setOnTournament. That call shows or
 * hides the dynamic-distribution row, wiring its link to open the calculator screen with the
 * tournament as JSON. It also picks the score-threshold message and records the participant cap.
 * updatePrizeDistribution then copies the given entries, may append a row for leftover ticket
 * winners using that cap, and binds a fresh adapter. Every method reads views bound in
 * onViewCreated and the context kept in onCreateView, so none can run before the view exists.
 */
package in.bririria.gold.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.tournaments.PrizeDistributionCalculatorActivity;
import in.bririria.gold.adapters.PrizeDistributionAdapter;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournament;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournament;
import in.bririria.gold.data.models.tournaments.PrizeDistributionEntry;
import in.bririria.gold.util.Functions;

import java.util.ArrayList;

public class PrizeDistributionFragment extends Fragment {
    RecyclerView prizeDistributionRecyclerView;
    PrizeDistributionAdapter prizeDistributionAdapter;
    /**
     * Taken from the parent container in onCreateView; both tournament setters read their strings
     * and colours through it.
     */
    Context mContext;
    BriririaApplication application;
    LinearLayout dynamicPrizeDistributionInfoRow;
    TextView learnMoreButtonTextView;
    LinearLayout scoreThresholdInfoRow;
    TextView scoreThresholdInfoTextView;
    /**
     * The adapter is handed this same list object, so the entries it shows are the ones copied
     * here plus any appended ticket row.
     */
    public ArrayList<PrizeDistributionEntry> prizeDistributionList = new ArrayList<>();
    /**
     * Stays -1 until a tournament setter runs, and updatePrizeDistribution adds no ticket row
     * while it is -1.
     */
    int maxParticipants = -1;
    /**
     * Only setMiniTournament assigns this, and 0 means no ticket row is appended.
     */
    int fillWithTickets = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The setters rely on this context, so they must be called only after the view has been
        // created.
        mContext = container.getContext();
        return inflater.inflate(R.layout.fragment_prize_distribution, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views are null until this runs, and every public method below dereferences them.
        prizeDistributionRecyclerView = view.findViewById(R.id.prizeDistributionRecyclerView);
        dynamicPrizeDistributionInfoRow = view.findViewById(R.id.dynamicPrizeDistributionInfoRow);
        learnMoreButtonTextView = view.findViewById(R.id.learnMoreButtonTextView);
        scoreThresholdInfoRow = view.findViewById(R.id.scoreThresholdInfoRow);
        scoreThresholdInfoTextView = view.findViewById(R.id.scoreThresholdInfoTextView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        application = (BriririaApplication) getContext().getApplicationContext();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The list is laid out vertically and treated as fixed-size, so item changes do not
        // trigger a re-measure of the RecyclerView itself.
        prizeDistributionRecyclerView.setHasFixedSize(true);
        prizeDistributionRecyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Configures the info rows for a mini tournament and stores the participant cap and ticket
     * fill count used later by updatePrizeDistribution.
     */
    public void setMiniTournament(MiniTournament tournament) {
        if(tournament.isDynamicPrizeDistribution()){
            dynamicPrizeDistributionInfoRow.setVisibility(View.VISIBLE);
            String message = String.format(mContext.getResources().getString(R.string.prize_distribution_dd), mContext.getResources().getString(R.string.learn_more));
            // The text is built by formatting prize_distribution_dd with the learn_more text, then
            // highlighted in white by createFormattedString.
            learnMoreButtonTextView.setText(createFormattedString(message, mContext.getResources().getString(R.string.learn_more), mContext.getResources().getColor(R.color.white)));
            learnMoreButtonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), PrizeDistributionCalculatorActivity.class);
                    i.putExtra("tournamentType", "mini-tournament");
                    // The click handler captures the tournament passed to this call and sends it
                    // as Gson JSON, tagged "mini-tournament" so the calculator knows which model
                    // to parse.
                    i.putExtra("tournament", new Gson().toJson(tournament));
                    startActivity(i);
                }
            });
        } else {
            dynamicPrizeDistributionInfoRow.setVisibility(View.GONE);
        }
        // The case is chosen from two limits, where 0 means no minimum and Integer.MAX_VALUE means
        // no maximum. For example, a minimum of 10 with a maximum of 50 takes this first branch
        // and shows the min-max text formatted with 10 and 50.
        if(tournament.getScoreThreshold()!=0 && tournament.getScoreThresholdMax() != Integer.MAX_VALUE) {
            // Whenever the dynamic row is showing, the first child of the threshold row is hidden,
            // in every branch that keeps the threshold row.
            if(dynamicPrizeDistributionInfoRow.getVisibility()==View.VISIBLE) {
                scoreThresholdInfoRow.getChildAt(0).setVisibility(View.GONE);
            }
            // A non-empty list of extra thresholds replaces the plain min-max sentence with a
            // bucket description built by Functions.getScoreBucketsString.
            if(tournament.getAdditionalScoreThresholds() != null && tournament.getAdditionalScoreThresholds().size() > 0){
                SpannableStringBuilder scoreBucketsString = Functions.getScoreBucketsString(
                        mContext,
                        getResources().getString(R.string.prize_distribution_score_buckets_start),
                        tournament.getAdditionalScoreThresholds(),
                        getResources().getString(R.string.prize_distribution_score_buckets_end)
                );
                scoreThresholdInfoTextView.setText(scoreBucketsString);
            } else {
                String message = String.format(mContext.getResources().getString(R.string.prize_distribution_min_max_cutoff_score), tournament.getScoreThreshold(), tournament.getScoreThresholdMax());
                scoreThresholdInfoTextView.setText(message);
            }
        } else if(tournament.getScoreThreshold()!=0) {
            if(dynamicPrizeDistributionInfoRow.getVisibility()==View.VISIBLE) {
                scoreThresholdInfoRow.getChildAt(0).setVisibility(View.GONE);
            }
            // A minimum of exactly 1 gets a fixed sentence instead of the numeric one: new users
            // see the one-correct-answer wording and everyone else sees the non-zero-score
            // wording.
            if(tournament.getScoreThreshold()==1) {
                if(application.userDetails.isNewUser()) {
                    scoreThresholdInfoTextView.setText(mContext.getResources().getString(R.string.prize_distribution_1_correct_answer));
                } else {
                    scoreThresholdInfoTextView.setText(mContext.getResources().getString(R.string.prize_distribution_non_zero_score));
                }
            } else {
                String message = String.format(mContext.getResources().getString(R.string.prize_distribution_min_cutoff_score), tournament.getScoreThreshold());
                scoreThresholdInfoTextView.setText(message);
            }
        } else if(tournament.getScoreThresholdMax() != Integer.MAX_VALUE) {
            if (dynamicPrizeDistributionInfoRow.getVisibility() == View.VISIBLE) {
                scoreThresholdInfoRow.getChildAt(0).setVisibility(View.GONE);
            }
            String message = String.format(mContext.getResources().getString(R.string.prize_distribution_max_cutoff_score), tournament.getScoreThresholdMax());
            scoreThresholdInfoTextView.setText(message);
        } else {
            // Reached only when the minimum is 0 and the maximum is Integer.MAX_VALUE, so there is
            // no threshold to describe.
            scoreThresholdInfoRow.setVisibility(View.GONE);
        }
        // Both values feed the ticket-row logic in updatePrizeDistribution, so this setter has to
        // run before it for that row to appear.
        maxParticipants = tournament.getMaxParticipants();
        fillWithTickets = tournament.getFillWithTickets();
    }

    /**
     * Mirrors setMiniTournament, except that a minimum of 1 always shows the non-zero-score text,
     * the calculator gets the "on-tournament" tag, and fillWithTickets is not touched.
     */
    public void setOnTournament(OnTournament tournament) {
        if(tournament.isDynamicPrizeDistribution()){
            dynamicPrizeDistributionInfoRow.setVisibility(View.VISIBLE);
            String message = String.format(mContext.getResources().getString(R.string.prize_distribution_dd), mContext.getResources().getString(R.string.learn_more));
            learnMoreButtonTextView.setText(createFormattedString(message, mContext.getResources().getString(R.string.learn_more), mContext.getResources().getColor(R.color.white)));
            learnMoreButtonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), PrizeDistributionCalculatorActivity.class);
                    i.putExtra("tournamentType", "on-tournament");
                    i.putExtra("tournament", new Gson().toJson(tournament));
                    startActivity(i);
                }
            });
        } else {
            dynamicPrizeDistributionInfoRow.setVisibility(View.GONE);
        }
        if(tournament.getScoreThreshold()!=0 && tournament.getScoreThresholdMax() != Integer.MAX_VALUE) {
            if(dynamicPrizeDistributionInfoRow.getVisibility()==View.VISIBLE) {
                scoreThresholdInfoRow.getChildAt(0).setVisibility(View.GONE);
            }
            if(tournament.getAdditionalScoreThresholds() != null && tournament.getAdditionalScoreThresholds().size() > 0){
                SpannableStringBuilder scoreBucketsString = Functions.getScoreBucketsString(
                        mContext,
                        getResources().getString(R.string.prize_distribution_score_buckets_start),
                        tournament.getAdditionalScoreThresholds(),
                        getResources().getString(R.string.prize_distribution_score_buckets_end)
                );
                scoreThresholdInfoTextView.setText(scoreBucketsString);
            } else {
                String message = String.format(mContext.getResources().getString(R.string.prize_distribution_min_max_cutoff_score), tournament.getScoreThreshold(), tournament.getScoreThresholdMax());
                scoreThresholdInfoTextView.setText(message);
            }
        } else if(tournament.getScoreThreshold()!=0) {
            if(dynamicPrizeDistributionInfoRow.getVisibility()==View.VISIBLE) {
                scoreThresholdInfoRow.getChildAt(0).setVisibility(View.GONE);
            }
            if(tournament.getScoreThreshold()==1) {
                scoreThresholdInfoTextView.setText(mContext.getResources().getString(R.string.prize_distribution_non_zero_score));
            } else {
                String message = String.format(mContext.getResources().getString(R.string.prize_distribution_min_cutoff_score), tournament.getScoreThreshold());
                scoreThresholdInfoTextView.setText(message);
            }
        } else if(tournament.getScoreThresholdMax() != Integer.MAX_VALUE) {
            if (dynamicPrizeDistributionInfoRow.getVisibility()==View.VISIBLE) {
                scoreThresholdInfoRow.getChildAt(0).setVisibility(View.GONE);
            }
            String message = String.format(mContext.getResources().getString(R.string.prize_distribution_max_cutoff_score), tournament.getScoreThresholdMax());
            scoreThresholdInfoTextView.setText(message);
        } else {
            scoreThresholdInfoRow.setVisibility(View.GONE);
        }
        // Only the cap is refreshed here; fillWithTickets keeps whatever value an earlier
        // setMiniTournament call left.
        maxParticipants = tournament.getMaxParticipants();
    }

    /**
     * Replaces the displayed prize rows and shows or hides the list depending on whether any
     * entries remain.
     */
    public void updatePrizeDistribution(ArrayList<PrizeDistributionEntry> prizeDistributionList, Integer totalPrize) {
        // Clearing first means the argument must not be this fragment's own public list, or it
        // would be emptied before addAll copies it.
        this.prizeDistributionList.clear();
        this.prizeDistributionList.addAll(prizeDistributionList);
        if(this.prizeDistributionList.size() != 0) {
            // A ticket row is added only when a mini tournament set a positive fill count and a
            // participant cap is known.
            if (fillWithTickets > 0 && maxParticipants != -1) {
                // For example, if the last entry ends at rank 50, maxParticipants is 100 and
                // fillWithTickets is 2, then 100 >= 50 and the appended entry is
                // PrizeDistributionEntry(50, 101, 2).
                int fillWithTicketStartRank = this.prizeDistributionList.get(this.prizeDistributionList.size()-1).getEndRank();
                if (maxParticipants >= fillWithTicketStartRank) {
                    //Add dummy entry for leftover users to get equal tickets
                    this.prizeDistributionList.add(new PrizeDistributionEntry(fillWithTicketStartRank, maxParticipants + 1, fillWithTickets));
                }
            }
            prizeDistributionRecyclerView.setVisibility(View.VISIBLE);
            // When the fragment is detached getContext() is null, so no adapter is built even
            // though the list was just made visible.
            if(getContext()!=null) {
                // Each call builds a new adapter rather than updating an existing one, and
                // totalPrize is passed through to it unchanged.
                PrizeDistributionAdapter adapter = new PrizeDistributionAdapter(this.prizeDistributionList, totalPrize, getContext());
                prizeDistributionRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else {
            // An empty input list hides the list entirely and never appends a ticket row.
            prizeDistributionRecyclerView.setVisibility(View.GONE);
        }
    }
    /**
     * Colours and resizes the last highlightedText.length() characters of mainText. For example,
     * with a 30-char mainText and a 10-char highlight, the span covers indices 20 to 30. The span
     * lands on the highlight only when mainText ends with it, and a highlight longer than mainText
     * gives a negative start that setSpan rejects.
     */
    public SpannableString createFormattedString(String mainText, String highlightedText, int highlightedColor) {
        int start = mainText.length() - highlightedText.length();
        int end = mainText.length();
        SpannableString spannableString = new SpannableString(mainText);
        // The end is inclusive, so text later appended at the end of the string also takes the
        // colour.
        spannableString.setSpan(new ForegroundColorSpan(highlightedColor),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true flag makes 14 a size in density-independent pixels rather than raw pixels.
        spannableString.setSpan(new AbsoluteSizeSpan(14, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
