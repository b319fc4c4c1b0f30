/*
 * Shows a tournament leaderboard and the current user's own result row. The fragment is created
 * with newInstance, which stores the tournament id, and setTournament must store the tournament
 * before updateLeaderBoard runs. updateLeaderBoard chooses between a predicted-result panel, the
 * ranked list or an empty message. It then fills the user's score, rank and avatar and sets the
 * win or lose icon. Tapping the user's row opens the scorecard screen with the stored status, and
 * tapping the know-more area shows a call-out that hides itself after five seconds.
 */
package in.bririria.gold.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.tournaments.ScorecardActivity;
import in.bririria.gold.adapters.TournamentLeaderBoardAdapter;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournament;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournament;
import in.bririria.gold.data.models.tournaments.TournamentLeaderboardResponse;
import in.bririria.gold.data.models.tournaments.UserStatusResponse;
import in.bririria.gold.util.Functions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TournamentLeaderBoardFragment extends Fragment {
    RecyclerView leaderBoardRecyclerView;
    RelativeLayout nothingToShowRelativeLayout;
    TextView nothingToShowTextView;

    TextView yourScoreTextView;
    TextView yourRankTextView;
    RelativeLayout yourResultLayout;
    CircleImageView yourAvatarImageView;
    ImageView knowMoreIcon;

    BriririaApplication application;
    LinearLayout predictResultLayout;
    TextView predictResultTextView;
    TextView predictResultLabelTextView;
    /**
     * Holds either an OnTournament or a MiniTournament, and every later cast picks the type from
     * isOnTournament or an instanceof check.
     */
    Object tournamentObject;
    Boolean isOnTournament = false;
    /**
     * Set only by updateLeaderBoard when the rank or the score is non-null, and read by the row
     * click, setViewDetailsLayout and the call-out.
     */
    UserStatusResponse userStatus;

    LinearLayout knowMoreLayout;
    TextView callOutTextView;
    RelativeLayout callOutLayout;
    /**
     * The id is unboxed by putLong, so a null Long throws here; the scorecard click later reads
     * the id back from these arguments.
     */
    public static TournamentLeaderBoardFragment newInstance(Long tournamentId){
        TournamentLeaderBoardFragment fragment = new TournamentLeaderBoardFragment();
        Bundle args = new Bundle(1);
        args.putLong("tournamentId",tournamentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_tournament_leader_board, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application object is cast from the context here, ahead of onActivityCreated, which
        // assigns the same value again.
        application = (BriririaApplication) getContext().getApplicationContext();
        leaderBoardRecyclerView = view.findViewById(R.id.leaderBoardRecyclerView);
        nothingToShowRelativeLayout = view.findViewById(R.id.nothingToShowRelativeLayout);
        nothingToShowTextView = view.findViewById(R.id.nothingToShowTextView);
        yourScoreTextView = view.findViewById(R.id.yourScoreTextView);
        yourRankTextView = view.findViewById(R.id.yourRankTextView);
        yourResultLayout = view.findViewById(R.id.yourResultLayout);
        yourAvatarImageView = view.findViewById(R.id.yourAvatarImageView);
        predictResultTextView = view.findViewById(R.id.predictResultTextView);
        predictResultLabelTextView = view.findViewById(R.id.predictResultLabelTextView);
        predictResultLayout = view.findViewById(R.id.predictResultLayout);
        knowMoreIcon = view.findViewById(R.id.know_more_icon);
        knowMoreLayout = view.findViewById(R.id.know_more_layout);
        callOutTextView = view.findViewById(R.id.call_out_text);
        callOutLayout = view.findViewById(R.id.call_out_layout);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        application = (BriririaApplication) getContext().getApplicationContext();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        leaderBoardRecyclerView.setHasFixedSize(true);
        leaderBoardRecyclerView.setLayoutManager(linearLayoutManager);
        // The row stays hidden until updateLeaderBoard has stored a userStatus, so the status sent
        // with this click comes from the most recent update that had a rank or score.
        yourResultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getArguments() is non-null only when the fragment was built through newInstance.
                Long tournamentId = getArguments().getLong("tournamentId");
                // A tournamentObject that is not an OnTournament is cast to MiniTournament here,
                // so the stored object must be one of the two types.
                Intent i = new Intent(getActivity(), ScorecardActivity.class)
                        .putExtra("tournamentType", isOnTournament ? "on-tournament" : "mini-tournament")
                        .putExtra("UserStatus", new Gson().toJson(userStatus))
                        .putExtra("tournamentId", tournamentId)
                        .putExtra("tournamentAssetsUrl", isOnTournament ? ((OnTournament)tournamentObject).getAssetsUrl() : ((MiniTournament)tournamentObject).getAssetsUrl());
                // Only on-tournaments pass a scoring policy to the scorecard.
                if(isOnTournament) {
                    i.putExtra("scoringPolicy", ((OnTournament)tournamentObject).getScoringPolicy());
                }
                getContext().startActivity(i);
            }
        });
    }

    /**
     * Sets which of the three panels is visible and fills the user row; leaderBoardAdapter is
     * expected to already hold the leaderboard entries.
     */
    public void updateLeaderBoard(ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderboard, UserStatusResponse userStatus, TournamentLeaderBoardAdapter leaderBoardAdapter) {
        // A deferred mini tournament whose results are not processed shows only the tentative
        // result time. The early return leaves userStatus and the user row unchanged apart from
        // hiding the row.
        if(tournamentObject instanceof MiniTournament && ((MiniTournament) tournamentObject).isDeferred() && !((MiniTournament) tournamentObject).isResultProcessed()) {
            predictResultLayout.setVisibility(View.VISIBLE);
            nothingToShowRelativeLayout.setVisibility(View.GONE);
            leaderBoardRecyclerView.setVisibility(View.GONE);
            setTournamentPredictable();
            yourResultLayout.setVisibility(View.GONE);
            return;
        }
        if(leaderboard.size() != 0) {
            predictResultLayout.setVisibility(View.GONE);
            nothingToShowRelativeLayout.setVisibility(View.GONE);
            leaderBoardRecyclerView.setVisibility(View.VISIBLE);
            if(getContext()!=null) {
                // The adapter is attached only on the first non-empty update, and later calls just
                // notify the adapter passed in, so callers should pass the same instance each
                // time.
                if (leaderBoardRecyclerView.getAdapter() == null) {
                    leaderBoardRecyclerView.setAdapter(leaderBoardAdapter);
                }
                leaderBoardAdapter.notifyDataSetChanged();
            }
        } else {
            // An empty on-tournament leaderboard shows the result panel, whose label and date come
            // from showOnTournamentResultMessage, while an empty mini-tournament leaderboard shows
            // the nothing-to-show view.
            if(tournamentObject instanceof OnTournament) {
                predictResultLayout.setVisibility(View.VISIBLE);
                nothingToShowRelativeLayout.setVisibility(View.GONE);
                leaderBoardRecyclerView.setVisibility(View.GONE);
            } else {
                predictResultLayout.setVisibility(View.GONE);
                nothingToShowRelativeLayout.setVisibility(View.VISIBLE);
                leaderBoardRecyclerView.setVisibility(View.GONE);
            }
        }

        // With both rank and score null the row is hidden and the previously stored userStatus is
        // kept.
        if(userStatus.getRank()==null && userStatus.getScore()==null){
            yourResultLayout.setVisibility(View.GONE);
        } else {
            this.userStatus = userStatus;
            yourResultLayout.setVisibility(View.VISIBLE);
            if(userStatus.getScore()!=null) {
                yourScoreTextView.setText(userStatus.getScore().toString());
            } else {
                // A missing score shows "N/A" and a missing rank below shows "..", so the row can
                // still appear with only one of the two values.
                yourScoreTextView.setText("N/A");
            }
            if(userStatus.getRank()!=null) {
                yourRankTextView.setText(userStatus.getRank().toString());
            } else {
                yourRankTextView.setText("..");
            }
            // An avatar bitmap already held on the user details is used directly; otherwise the
            // small avatar URL is loaded, with profile_icon shown while loading and on error.
            if(application.userDetails.getAvatar()!=null){
                yourAvatarImageView.setImageBitmap(application.userDetails.getAvatar());
            } else {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.profile_icon)
                        .error(R.drawable.profile_icon);
                // Glide is bound to the application context, so the load is not tied to this
                // fragment's lifecycle.
                Glide.with(application)
                        .setDefaultRequestOptions(requestOptions)
                        .load(application.userDetails.getAvatarUrlMin())
                        .into(yourAvatarImageView);
            }
            // Called only after userStatus is stored, because the icon choice reads its winnings.
            setViewDetailsLayout();
        }
    }

    /**
     * Also derives isOnTournament, which the scorecard click and its extras depend on.
     */
    public void setTournament(Object tournamentObject) {
        this.tournamentObject = tournamentObject;
        isOnTournament = tournamentObject instanceof OnTournament;
    }

    /**
     * Formats the tentative time as "hh:mm a" in the default locale and enlarges everything from
     * index 5 to 24dp. For example, in "07:30 PM" that is the " PM" part. Only valid while
     * tournamentObject is a MiniTournament.
     */
    public void setTournamentPredictable() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        String inputString = simpleDateFormat.format(((MiniTournament)tournamentObject).getTentativeResultTime()).toString();
        SpannableString resultTimeText=  new SpannableString(inputString);
        resultTimeText.setSpan(new AbsoluteSizeSpan(24, true), 5, resultTimeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        predictResultTextView.setText(resultTimeText);
    }

    /**
     * Casts without an instanceof check, so it must be called only for on-tournaments; it changes
     * nothing once results are processed or while no tournament is set.
     */
    public void showOnTournamentResultMessage() {
        if(tournamentObject!=null && !((OnTournament)tournamentObject).isResultProcessed()) {
            nothingToShowRelativeLayout.setVisibility(View.GONE);
            predictResultLayout.setVisibility(View.VISIBLE);
            predictResultLabelTextView.setText(getResources().getString(R.string.tournament_results));
            predictResultTextView.setText(Functions.getDateString(((OnTournament)tournamentObject).getEndTime()));
        }
    }

    /**
     * Once results are processed for either tournament type, the icon is shown and the know-more
     * tap is enabled; before that, both the icon and any open call-out are hidden.
     */
    public void setViewDetailsLayout() {
        if((tournamentObject instanceof MiniTournament && ((MiniTournament) tournamentObject).isResultProcessed()) || (tournamentObject instanceof OnTournament && ((OnTournament) tournamentObject).isResultProcessed())){
            knowMoreIcon.setVisibility(View.VISIBLE);
            // didWinAnything picks the win or lose icon, so getWinnings() must be non-null
            // whenever results are processed.
            knowMoreIcon.setImageDrawable(userStatus.getWinnings().didWinAnything() ? getResources().getDrawable(R.drawable.win_icon) : getResources().getDrawable(R.drawable.loose_icon));
            knowMoreLayout.setOnClickListener(callOutListener);
        } else {
            knowMoreIcon.setVisibility(View.GONE);
            callOutLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one message in priority order: any winnings give the positive text; else a score not
     * eligible for a prize gives the negative text; else the score qualified but the rank did not,
     * giving the rank text.
     */
    View.OnClickListener callOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(userStatus.getWinnings().didWinAnything()) {
                callOutTextView.setText(getResources().getString(R.string.prize_entitle_message_positive));
            } else if(tournamentObject instanceof OnTournament && !((OnTournament) tournamentObject).isEligibleForPrize(userStatus.getScore())) {
                callOutTextView.setText(getResources().getString(R.string.prize_entitle_message_negative));
            } else if(tournamentObject instanceof MiniTournament && !((MiniTournament)tournamentObject).isEligibleForPrize(userStatus.getScore())) {
                callOutTextView.setText(getResources().getString(R.string.prize_entitle_message_negative));
            } else{
                callOutTextView.setText(getResources().getString(R.string.prize_entitle_message_rank));
            }
            callOutLayout.setVisibility(View.VISIBLE);

            // A Handler created on the click's thread hides the call-out 5000 ms after each tap,
            // so several quick taps queue several hides.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(callOutLayout!=null)
                        callOutLayout.setVisibility(View.GONE);
                }
            }, 5000);
        }
    };
}
