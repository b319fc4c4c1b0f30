/*
 * Shows the results of a mini-tournament relive. The player's own score comes from the launching
 * intent and is set once in onCreate, along with their avatar. Each onResume sends two
 * authenticated GET requests, one for the leaderboard and one for the player's rank, both keyed by
 * the same tournamentId and the user's language preference. The leaderboard reply replaces
 * leaderBoardList, which is then sorted by score, highest first, and bound to a new adapter; the
 * rank reply fills one TextView. The callbacks update different views, so neither depends on the
 * other. A sign-in error in either callback restarts the app, and other failures show a toast.
 */
package in.bririria.gold.activities.tournaments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.TournamentReliveLeaderBoardAdapter;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentReliveRankResponse;
import in.bririria.gold.data.models.tournaments.TournamentLeaderboardResponse;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MiniTournamentReliveResultsActivity extends AppCompatActivity {

    BriririaApplication application;

    BriririaToolbar briririaToolbar;

    RecyclerView leaderBoardRecyclerView;
    /**
     * The same list object is kept for the activity's lifetime and is cleared before each refill,
     * so repeated resumes replace entries rather than appending duplicates.
     */
    ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardList = new ArrayList<>();

    TextView yourScoreHeaderTextView, yourScoreTextView, recyclerViewHeader, yourRankHeaderTextView, yourRankTextView, reliveInfoTextView;
    CircleImageView yourAvatarImageView;

    BorderedLayout scorecardButton;
    /**
     * Boxed and set only in onCreate; both request methods call toString on it, so they rely on
     * onCreate having run before onResume.
     */
    Long tournamentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mini_tournament_relive_results);

        application = (BriririaApplication) getApplicationContext();

        // The rest of the activity, including the avatar below and the URLs built on every resume,
        // reads application.userDetails, so a missing user sends the app through a restart.
        if (application.userDetails == null)
            Functions.restartApp(this);

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.tournament_relive_result_title)).setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        leaderBoardRecyclerView = findViewById(R.id.leaderBoardRecyclerView);
        yourScoreTextView = findViewById(R.id.yourScoreTextView);
        yourScoreHeaderTextView = findViewById(R.id.yourScoreHeaderTextView);
        recyclerViewHeader = findViewById(R.id.recyclerViewHeader);
        yourRankHeaderTextView = findViewById(R.id.yourRankHeaderTextView);
        yourRankTextView = findViewById(R.id.yourRankTextView);
        scorecardButton = findViewById(R.id.scorecardButton);
        reliveInfoTextView = findViewById(R.id.reliveInfoTextView);
        yourAvatarImageView = findViewById(R.id.yourAvatarImageView);

        // Callers must use these exact keys, including the differing capitalisation; an absent
        // extra yields 0.
        tournamentId = getIntent().getLongExtra("tournamentId", 0);
        long score = getIntent().getLongExtra("TournamentScore", 0);

        yourScoreTextView.setText(String.valueOf(score));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        leaderBoardRecyclerView.setHasFixedSize(true);
        leaderBoardRecyclerView.setLayoutManager(linearLayoutManager);

        scorecardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying the incoming intent carries all its extras, such as TournamentScore, on
                // to ScorecardActivity; setComponent retargets the copy, which would otherwise
                // name this activity again.
                Intent scorecardIntent = new Intent(getIntent());
                scorecardIntent.putExtra("tournamentId", tournamentId);
                scorecardIntent.putExtra("tournamentAssetsUrl",
                        getIntent().getStringExtra("tournamentAssetsUrl"));
                scorecardIntent.setComponent(new ComponentName(MiniTournamentReliveResultsActivity.this, ScorecardActivity.class));
                startActivity(scorecardIntent);
            }
        });

        // A cached bitmap is shown directly; otherwise Glide loads the small avatar URL, showing
        // profile_icon while loading and on failure, bound to the application context instead of
        // this activity.
        if (application.userDetails.getAvatar() != null)
            yourAvatarImageView.setImageBitmap(application.userDetails.getAvatar());
        else {
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.profile_icon).error(R.drawable.profile_icon);
            Glide.with(application).setDefaultRequestOptions(options).load(application.userDetails.getAvatarUrlMin()).into(yourAvatarImageView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running both requests on every resume refreshes the leaderboard and rank when the user
        // returns, for example from ScorecardActivity.
        loadLeaderboard();
        fetchRank();
    }

    private void loadLeaderboard() {
        // The endpoint template takes the language preference first and the tournament id second;
        // swapping them would build a wrong URL.
        String url = String.format(ApiEndpoints.getMiniTournamentReliveLeaderboardUrl(),
                application.userDetails.getLanguagePreference(),
                tournamentId.toString());

        application.briririaAuth
                .makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                            Functions.restartApp(MiniTournamentReliveResultsActivity.this);
                        else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                // Parsing, reading the list and sorting all sit inside the try, so
                                // any exception they throw ends in the generic loading-error
                                // toast, not a crash.
                                TournamentLeaderboardResponse leaderboardResponse = (new Gson()).fromJson(response.response, TournamentLeaderboardResponse.class);
                                if (leaderboardResponse.isSuccess()) {
                                    leaderBoardList.clear();
                                    leaderBoardList.addAll(leaderboardResponse.getLeaderboard());

                                    // Sorting must happen before the adapter is built, because the
                                    // adapter shows rows in list order.
                                    sortLeaderBoard();
                                    updateUIElements();
                                } else
                                    Toast.makeText(MiniTournamentReliveResultsActivity.this, leaderboardResponse.getError(), Toast.LENGTH_LONG).show();

                            } catch (Exception e) {
                                Toast.makeText(MiniTournamentReliveResultsActivity.this, getResources().getString(R.string.leader_board_error_occurred_loading), Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(MiniTournamentReliveResultsActivity.this, getResources().getString(R.string.leader_board_error_occurred_loading), Toast.LENGTH_LONG).show();
                    }
                })
                .start();
    }

    private class RankResponse {
        boolean success;
        int rank;
    }

    private void fetchRank() {
        String url = String.format(ApiEndpoints.getMiniTournamentReliveRankUrl(),
                application.userDetails.getLanguagePreference(),
                tournamentId.toString());

        application.briririaAuth
                .makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                            Functions.restartApp(MiniTournamentReliveResultsActivity.this);
                        else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                // Any exception while parsing or reading the rank lands in the
                                // catch, which shows the relive-result error, not the
                                // leaderboard's message.
                                MiniTournamentReliveRankResponse rankResponse = (new Gson()).fromJson(response.response, MiniTournamentReliveRankResponse.class);
                                if (rankResponse.isSuccess())
                                    yourRankTextView.setText(rankResponse.getRank().toString());
                                else
                                    Toast.makeText(MiniTournamentReliveResultsActivity.this, rankResponse.getError(), Toast.LENGTH_LONG).show();

                            } catch (Exception e) {
                                Toast.makeText(MiniTournamentReliveResultsActivity.this, getResources().getString(R.string.tournament_relive_result_error_toast), Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(MiniTournamentReliveResultsActivity.this, getResources().getString(R.string.tournament_relive_result_error_toast), Toast.LENGTH_LONG).show();
                    }
                })
                .start();
    }

    /**
     * Each successful load builds a new adapter around the same leaderBoardList and replaces the
     * previous one.
     */
    private void updateUIElements() {
        TournamentReliveLeaderBoardAdapter leaderBoardAdapter = new TournamentReliveLeaderBoardAdapter(leaderBoardList, this);
        leaderBoardRecyclerView.setAdapter(leaderBoardAdapter);
        leaderBoardAdapter.notifyDataSetChanged();
    }

    //Sorting in Descending Order
    private void sortLeaderBoard() {
        // Comparing rhs to lhs reverses natural order: scores 40, 90, 65 become 90, 65, 40.
        // Collections.sort is stable, so equal scores keep the server's order.
        Collections.sort(leaderBoardList, new Comparator<TournamentLeaderboardResponse.LeaderboardEntry>() {
            @Override
            public int compare(TournamentLeaderboardResponse.LeaderboardEntry lhs, TournamentLeaderboardResponse.LeaderboardEntry rhs) {
                return rhs.score.compareTo(lhs.score);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home item behaves like the system back action.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources used by this activity, including toast strings, come from the context
        // LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
