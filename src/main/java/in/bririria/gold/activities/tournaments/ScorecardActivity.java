/*
 * Shows a player's scorecard for a tournament: a banner with the correct count and total score,
 * and one ViewPager page per question entry. onCreate reads the type, id, assets URL and scoring
 * policy from the intent. When an assets URL is given, it downloads the assets behind a progress
 * dialog before selectScorecard runs. On-tournaments first list the player's attempts and load one
 * attempt's scorecard when it is tapped, toggling between the list and the full scorecard. Demo
 * and relive scorecards come from an intent extra, and other types fetch theirs with an
 * authenticated GET. Page media is paused when the page changes or the activity pauses.
 */
package in.bririria.gold.activities.tournaments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.ScorecardPagerAdapter;
import in.bririria.gold.adapters.TournamentAttemptsAdapter;
import in.bririria.gold.data.models.tournaments.ScorecardResponse;
import in.bririria.gold.data.models.tournaments.UserStatusResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.AssetsDownloadManager;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScorecardActivity extends AppCompatActivity {
    TextView totalScoreTextView, correctTextView, scoringPolicyTextView;
    LinearLayout fullScorecardView;
    RecyclerView attemptsRecyclerView;
    ViewPager scorecardViewPager;
    BriririaApplication application;
    /**
     * scoringPolicy starts as an empty string and is replaced only when the intent carries a
     * scoringPolicy extra.
     */
    String tournamentType, scoringPolicy= "", tournamentAssetsUrl;
    /**
     * Set by loadScorecard; pauseMediaForFragments goes through it to reach each page's media
     * player.
     */
    ScorecardPagerAdapter scorecardPagerAdapter;
    /**
     * The progress dialog currently shown, or null; showDialog sets it, and cancelDialog dismisses
     * and clears it.
     */
    CustomDialog dialog;
    Long tournamentId;

    BriririaToolbar briririaToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scorecard);
        application = (BriririaApplication) getApplicationContext();
        // Without user details the app is restarted, but onCreate keeps running its setup after
        // the call.
        if(application.userDetails == null){
            Functions.restartApp(this);
        }
        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                // On an on-tournament, toolbar Back while a full scorecard is visible returns to
                // the attempts list; otherwise it closes the screen, as onKeyDown does for the
                // hardware key.
                if(fullScorecardView.getVisibility() == View.VISIBLE && tournamentType.equals("on-tournament")){
                    showFullScorecard(false);
                }else
                    finish();
            }
        });
        totalScoreTextView = findViewById(R.id.totalScoreTextView);
        correctTextView = findViewById(R.id.correctTextView);
        fullScorecardView = findViewById(R.id.fullScoreCardView);
        attemptsRecyclerView = findViewById(R.id.attemptsListRecyclerView);
        scoringPolicyTextView = findViewById(R.id.scoringPolicyTextView);

        scorecardViewPager = findViewById(R.id.scoreCardViewPager);
        // Side padding with clipToPadding off lets neighbouring pages show at the edges, with a 20
        // px margin between pages.
        scorecardViewPager.setPadding(60,10,60,10);
        scorecardViewPager.setClipToPadding(false);
        scorecardViewPager.setPageMargin(20);
        tournamentType = getIntent().getStringExtra("tournamentType");
        tournamentId = getIntent().getLongExtra("tournamentId", 0);
        tournamentAssetsUrl = getIntent().getStringExtra("tournamentAssetsUrl");
        if(getIntent().hasExtra("scoringPolicy")){
            scoringPolicy = getIntent().getStringExtra("scoringPolicy");
        }

        if(tournamentAssetsUrl != null && !tournamentAssetsUrl.isEmpty()){
            showDialog(getResources().getString(R.string.loading));
            String filename;
            if(tournamentType.equals("demo")){
                // For demo, the filename is the URL's tail from the last slash, slash included;
                // other types name the archive after the tournament id, so id 42 gives "42.zip".
                filename = tournamentAssetsUrl.substring(tournamentAssetsUrl.lastIndexOf("/"));
            } else {
                filename = String.format("%s.zip",tournamentId.toString());
            }
            // The scorecard is selected only once the assets are ready. On a download error the
            // dialog closes and a toast shows, and no scorecard is loaded.
            new AssetsDownloadManager(this, filename, tournamentAssetsUrl, new AssetsDownloadManager.DownloadCompleteListener() {
                @Override
                public void onDownloadComplete(File assetsFolder) {
                    cancelDialog();
                    selectScorecard();
                }

                @Override
                public void onDownloadError(String error) {
                    cancelDialog();
                    Toast.makeText(ScorecardActivity.this, getResources().getString(R.string.error_occurred_downloading), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            selectScorecard();
        }

        scorecardViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pausing on each page selection stops media left playing on the page just left.
                pauseMediaForFragments();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * On-tournaments open on the attempts list; every other type loads attempt 0 directly.
     */
    public void selectScorecard(){
        if(tournamentType.equals("on-tournament")){
            showFullScorecard(false);
            showAttemptsList();
        } else {
            loadScorecard(0);
        }
    }

    private void showAttemptsList() {
        // Only the two known policies show an explanation; any other value leaves the policy text
        // as the layout sets it.
        if(scoringPolicy.equals("best-attempt")){
            scoringPolicyTextView.setText(getResources().getString(R.string.on_tournament_policy_best_attempt));
            scoringPolicyTextView.setVisibility(View.VISIBLE);
        } else if (scoringPolicy.equals("last-attempt")){
            scoringPolicyTextView.setText(getResources().getString(R.string.on_tournament_policy_last_attempt));
            scoringPolicyTextView.setVisibility(View.VISIBLE);
        }
        attemptsRecyclerView.setVisibility(View.VISIBLE);
        // The UserStatus extra holds JSON whose scores and scoring attempt feed the attempts list.
        String userStatus = getIntent().getStringExtra("UserStatus");
        UserStatusResponse userStatusResponse = new Gson().fromJson(userStatus, UserStatusResponse.class);
        LinearLayoutManager manager = new LinearLayoutManager(ScorecardActivity.this);
        attemptsRecyclerView.setLayoutManager(manager);

        TournamentAttemptsAdapter adapter = new TournamentAttemptsAdapter(this, userStatusResponse.getScores(), userStatusResponse.getScoringAttempt(), new TournamentAttemptsAdapter.Callback() {
            @Override
            public void onScorecardItemClick(int position) {
                // The list position is the 0-based attempt number used in the URL; the toolbar
                // title counts from 1.
                loadScorecard(position);
            }
        });
        attemptsRecyclerView.setAdapter(adapter);
    }

    private void loadScorecard(final int attempt) {
        // Demo and relive scorecards are read from the tournamentScorecard extra without a network
        // call; filename stays empty when there is no assets URL.
        if(tournamentType.equals("demo") || tournamentType.equals("relive")){
            String filename = "";
            if(tournamentAssetsUrl != null && !tournamentAssetsUrl.isEmpty()){
                if(tournamentType.equals("demo")){
                    filename = tournamentAssetsUrl.substring(tournamentAssetsUrl.lastIndexOf("/"));
                } else {
                    filename = String.format("%s.zip",tournamentId.toString());
                }
            }
            String tournamentScoreCard = getIntent().getStringExtra("tournamentScorecard");
            if(tournamentType.equals("demo")) {
                briririaToolbar.setZInnerToolbar(getResources().getString(R.string.scorecard_demo_title));
            } else {
                briririaToolbar.setZInnerToolbar(getResources().getString(R.string.scorecard_relive_title));
            }
            // The TypeToken carries the generic list type, so Gson builds ScorecardEntry objects
            // rather than untyped maps.
            ArrayList<ScorecardResponse.ScorecardEntry> scorecardEntries = new Gson().fromJson(tournamentScoreCard, new TypeToken<ArrayList<ScorecardResponse.ScorecardEntry>>(){}.getType());
            scorecardPagerAdapter = new ScorecardPagerAdapter(this, scorecardEntries, filename);
            scorecardViewPager.setAdapter(scorecardPagerAdapter);
            populateBanner(scorecardEntries);
            return;
        }
        // On the network path, the dialog stays up until the response arrives. The URL template is
        // filled with the user's language preference, the tournament id and, for on-tournaments
        // only, the attempt.
        showDialog(getResources().getString(R.string.loading));
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.scorecard_title));
        String url;
        if(tournamentType.equals("on-tournament")){
            url = String.format(ApiEndpoints.getOnTournamentScorecardUrl(), application.userDetails.getLanguagePreference(),tournamentId.toString(), attempt);
        } else {
            url = String.format(ApiEndpoints.getMiniTournamentScorecardUrl(),application.userDetails.getLanguagePreference(), tournamentId.toString());
        }
        application.briririaAuth.makeRequest(ScorecardActivity.this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
               .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                   @Override
                   public void onComplete(BriririaAuthenticatedResponse response) {
                       // The dialog is closed before any branch runs, so no outcome leaves the
                       // spinner showing.
                       cancelDialog();
                       // A sign-in-required result restarts the app instead of showing an error.
                       if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED){
                           Functions.restartApp(ScorecardActivity.this);
                       } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                           try {
                               ScorecardResponse scorecardResponse = new Gson().fromJson(response.response, ScorecardResponse.class);
                               if(scorecardResponse.isSuccess()){
                                   // The assets name here is always the tournament-id archive, the
                                   // same name onCreate uses for non-demo downloads.
                                   scorecardPagerAdapter = new ScorecardPagerAdapter(ScorecardActivity.this, scorecardResponse.scorecard, String.format("%s.zip",tournamentId.toString()));
                                   scorecardViewPager.setAdapter(scorecardPagerAdapter);
                                   populateBanner(scorecardResponse.scorecard);
                                   if(tournamentType.equals("on-tournament")) {
                                       // The title counts attempts from 1, so attempt 0 shows as
                                       // 1; only after this does the list give way to the full
                                       // scorecard.
                                       briririaToolbar.setZInnerToolbar(String.format(getResources().getString(R.string
                                               .scorecard_number), attempt + 1));
                                       showFullScorecard(true);
                                   }
                               } else {
                                   // A response that parses but reports failure shows its own
                                   // error text and then leaves the screen.
                                   Toast.makeText(ScorecardActivity.this, scorecardResponse.getError(), Toast.LENGTH_LONG).show();
                                   onBackPressed();
                               }
                           } catch (Exception e){
                               // A parse failure, or any exception while building the pages, ends
                               // in the generic error toast and leaves the screen open.
                               Toast.makeText(ScorecardActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                           }
                       } else {
                           Toast.makeText(ScorecardActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                       }
                   }
               })
                .start();
    }

    /**
     * false returns to the attempts list and resets the title; true only swaps the views and
     * leaves the title that loadScorecard sets.
     */
    public void showFullScorecard(boolean showFullScorecard){
        if(!showFullScorecard) {
            briririaToolbar.setZInnerToolbar(getResources().getString(R.string.your_attempt));
            fullScorecardView.setVisibility(View.GONE);
            attemptsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            attemptsRecyclerView.setVisibility(View.GONE);
            fullScorecardView.setVisibility(View.VISIBLE);
        }
    }

    private void populateBanner(List<ScorecardResponse.ScorecardEntry> scorecardEntries) {
        int correctCount=0, totalCount=0, totalScore=0;
        // Skipped entries add to the total but never to the correct count or the score. A correct
        // entry scores (1000 - response time) times its factor; for example, response time 300 and
        // factor 2 add 1400. The product is a long, and the compound assignment narrows it to int.
        for(ScorecardResponse.ScorecardEntry scorecardEntry : scorecardEntries) {
            if( !scorecardEntry.isSkipped ) {
                if(scorecardEntry.answerIndex.equals(scorecardEntry.responseIndex)){
                    correctCount++;
                    totalScore += (1000L - scorecardEntry.getResponseTime()) * scorecardEntry.factor;
                }
            }
            totalCount++;
        }
        String correctText = String.valueOf(correctCount);
        // The correct count stays full size and the "/total" part is drawn at 70%; "7/10" shows a
        // large "7" and a smaller "/10".
        SpannableString span = new SpannableString(correctCount+"/"+totalCount);
        span.setSpan(new RelativeSizeSpan(1f), 0, correctText.length(), 0);
        span.setSpan(new RelativeSizeSpan(0.7f), correctText.length(), span.length(), 0);
        correctTextView.setText(span);

        totalScoreTextView.setText(String.valueOf(totalScore));
    }

    /**
     * If dismissing throws any exception, the catch handles it by going back.
     */
    void cancelDialog(){
        try{
            if(dialog!=null){
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                dialog=null;
            }
        } catch (Exception e){
            onBackPressed();
        }

    }

    void showDialog(String title){
        // The dialog is not cancelable, so the user cannot dismiss it; only cancelDialog closes
        // it.
        dialog = new CustomDialog(this,CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On on-tournament, Back while the full scorecard shows returns to the attempts list and
        // skips default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && fullScorecardView.getVisibility() == View.VISIBLE && tournamentType.equals("on-tournament")){
            showFullScorecard(false);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper.onAttach, so resources resolve against the
        // context that helper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops page media when the activity leaves the foreground.
        pauseMediaForFragments();
    }

    private void pauseMediaForFragments() {
        // Visits only the page views the ViewPager currently holds as children, passing each one
        // to the adapter to pause.
        for(int i = 0; i < scorecardViewPager.getChildCount(); i++){
            scorecardPagerAdapter.pauseMediaPlayer(scorecardViewPager.getChildAt(i));
        }
    }


}
