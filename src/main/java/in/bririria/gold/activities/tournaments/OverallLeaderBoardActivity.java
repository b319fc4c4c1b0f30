/*
 * Fetches the overall leaderboard once when the activity is created, sorts entries by coins
 * earned, highest first, and gives each a dense rank. With at least three entries, the top three
 * fill a separate podium layout and are removed from the list; the remainder goes to the
 * RecyclerView adapter. A failed request or parse hides the podium and shows a toast, and a
 * sign-in error restarts the app.
 */
package in.bririria.gold.activities.tournaments;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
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
import in.bririria.gold.adapters.OverallLeaderBoardAdapter;
import in.bririria.gold.data.models.tournaments.LeaderboardResponse;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OverallLeaderBoardActivity extends AppCompatActivity {

    BriririaApplication application;

    RecyclerView leaderBoardRecyclerView;
    OverallLeaderBoardAdapter leaderBoardAdapter;

    FrameLayout topperLayout;

    BriririaToolbar briririaToolbar;

    /**
     * One name, prize and image view for each of the three podium places, filled by
     * setLeaderBoardViews.
     */
    TextView userPos1NameTV, userPos2NameTV, userPos3NameTV, userPos1PrizeTV, userPos2PrizeTV, userPos3PrizeTV;
    CircleImageView userPos1ImageView, userPos2ImageView, userPos3ImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overall_leader_board);
        application = (BriririaApplication) getApplicationContext();

        topperLayout = findViewById(R.id.topperLayout);

        userPos1ImageView = findViewById(R.id.positionOneImageView);
        userPos1NameTV = findViewById(R.id.positionOneTextView);
        userPos1PrizeTV = findViewById(R.id.positionOnePrizeTextView);

        userPos2ImageView = findViewById(R.id.positionSecondImageView);
        userPos2NameTV = findViewById(R.id.positionSecondTextView);
        userPos2PrizeTV = findViewById(R.id.positionSecondPrizeTextView);

        userPos3ImageView = findViewById(R.id.positionThreeImageView);
        userPos3NameTV = findViewById(R.id.positionThreeTextView);
        userPos3PrizeTV = findViewById(R.id.positionThreePrizeTextView);


        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.leader_board_title)).setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        leaderBoardRecyclerView = findViewById(R.id.leaderBoardRecyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        leaderBoardRecyclerView.setHasFixedSize(true);
        leaderBoardRecyclerView.setLayoutManager(linearLayoutManager);

        // Loaded only here, not in onResume, so the board does not refresh when the user returns
        // to this screen.
        getLeaderboard();
    }

    private void getLeaderboard() {
        application.briririaAuth
                .makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.getLeaderboardUrl(), null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                            Functions.restartApp(OverallLeaderBoardActivity.this);
                        else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                // populateLeaderboard runs inside this try, so an exception from
                                // parsing, sorting or ranking ends in the catch, which hides the
                                // podium. A reply whose isSuccess is false shows the server's
                                // error and leaves the podium visibility as it was.
                                LeaderboardResponse leaderboardResponse = (new Gson()).fromJson(response.response, LeaderboardResponse.class);
                                if (leaderboardResponse.isSuccess())
                                    populateLeaderboard(leaderboardResponse.getLeaderboard());
                                else
                                    Toast.makeText(OverallLeaderBoardActivity.this, leaderboardResponse.getError(), Toast.LENGTH_LONG).show();

                            } catch (Exception e) {
                                Toast.makeText(OverallLeaderBoardActivity.this, getResources().getString(R.string.leader_board_error_occurred_loading), Toast.LENGTH_LONG).show();
                                topperLayout.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(OverallLeaderBoardActivity.this, getResources().getString(R.string.leader_board_error_occurred_loading), Toast.LENGTH_LONG).show();
                            topperLayout.setVisibility(View.GONE);
                        }
                    }
                })
                .start();
    }

    private void populateLeaderboard(ArrayList<LeaderboardResponse.LeaderboardEntry> leaderboardEntries) {
        // Sorts the list from the response in place, by coinsEarned descending; Collections.sort
        // is stable, so tied entries keep server order.
        Collections.sort(leaderboardEntries, new Comparator<LeaderboardResponse.LeaderboardEntry>() {
            @Override
            public int compare(LeaderboardResponse.LeaderboardEntry o1, LeaderboardResponse.LeaderboardEntry o2) {
                return o2.coinsEarned.compareTo(o1.coinsEarned);
            }
        });

        // Starting from -1 makes the first entry open rank 1, provided no entry has -1 coins.
        int lastCoins = -1;
        int rank = 0;

        // Entries with equal coins share a rank
        for (LeaderboardResponse.LeaderboardEntry entry : leaderboardEntries) {
            // Dense ranking: coins 500, 500, 300, 200 give ranks 1, 1, 2, 3, not 1, 1, 3, 4,
            // because rank rises only when the coin value changes.
            if (entry.coinsEarned.intValue() != lastCoins) {
                rank += 1;
                lastCoins = entry.coinsEarned;
                entry.rank = rank;
            } else {
                entry.rank = rank;
            }
        }

        // Requires at least three entries; with two or fewer the podium is hidden and every entry
        // stays in the list.
        if (leaderboardEntries.size() > 2) {
            topperLayout.setVisibility(View.VISIBLE);
            setLeaderBoardViews(leaderboardEntries.get(0), userPos1ImageView, userPos1NameTV, userPos1PrizeTV);
            setLeaderBoardViews(leaderboardEntries.get(1), userPos2ImageView, userPos2NameTV, userPos2PrizeTV);
            setLeaderBoardViews(leaderboardEntries.get(2), userPos3ImageView, userPos3NameTV, userPos3PrizeTV);

            // Each removal shifts the list left, so removing index 0 three times drops what were
            // the first three entries. The rest keep the ranks computed over the full list, so
            // with ties the first listed row can show rank 2 or 3.
            leaderboardEntries.remove(0);
            leaderboardEntries.remove(0);
            leaderboardEntries.remove(0);
        } else
            topperLayout.setVisibility(View.GONE);

        // A new adapter is built on each load around the trimmed list.
        leaderBoardAdapter = new OverallLeaderBoardAdapter(leaderboardEntries, this);
        leaderBoardRecyclerView.setAdapter(leaderBoardAdapter);
        leaderBoardAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void setLeaderBoardViews(LeaderboardResponse.LeaderboardEntry playerModel, CircleImageView playerImage, TextView playerName, TextView playerPrizeTextView) {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.profile_icon).error(R.drawable.profile_icon);

        // Shows profile_icon while the avatar loads and if it fails, using the application context
        // for the Glide request.
        Glide.with(application).setDefaultRequestOptions(requestOptions).load(playerModel.avatarUrlMin).into(playerImage);
        playerName.setText(playerModel.username);
        // The prize is coinsEarned divided by 10 with integer division, so 1234 becomes 123 before
        // short formatting.
        playerPrizeTextView.setText(Functions.IntegerToShortFormat(playerModel.coinsEarned.intValue() / 10));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Strings such as the toast messages resolve through the context LocaleHelper.onAttach
        // returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
