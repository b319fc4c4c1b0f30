/*
 * Shows one tournament's details page and runs its timed question attempts over a WebSocket.
 * Loading goes tournament, then user status, then leaderboard, and each response re-runs
 * conformPage. conformPage picks the upcoming, open or closed phase from BriririaClock time and
 * redraws the countdown, main button, prize table and leaderboard. Registering posts a request
 * with the chosen payment source; on success, dismissing the success dialog starts an attempt: a
 * start screen, an animated count, an optional assets download, then the socket, which
 * authenticates, receives questions and gets each answer back with its response time. A
 * main-thread keepalive pings after a quiet spell and closes the socket if nothing follows, while
 * insurance state drives a banner that can fetch, buy or top up for packs.
 */
package in.bririria.gold.activities.tournaments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.user.UserProfileActivity;
import in.bririria.gold.activities.user.UserReferralActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.adapters.TournamentLeaderBoardAdapter;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournament;
import in.bririria.gold.data.models.tournaments.QuestionBaseObject;
import in.bririria.gold.data.models.tournaments.TournamentLeaderboardResponse;
import in.bririria.gold.data.models.tournaments.TournamentRegistrationRequest;
import in.bririria.gold.data.models.tournaments.TournamentRegistrationResponse;
import in.bririria.gold.data.models.tournaments.UserStatusResponse;
import in.bririria.gold.data.models.wallet.CheckInsuranceResponse;
import in.bririria.gold.data.models.wallet.InsurancePurchaseResponse;
import in.bririria.gold.data.models.wallet.InsuranceResponse;
import in.bririria.gold.data.models.webSocket.InInitializedMessage;
import in.bririria.gold.data.models.webSocket.InMessage;
import in.bririria.gold.data.models.webSocket.InTournamentQuestionMessage;
import in.bririria.gold.data.models.webSocket.MethodTypes;
import in.bririria.gold.data.models.webSocket.OnTournamentOutAuthMessage;
import in.bririria.gold.data.models.webSocket.OutAnswerMessage;
import in.bririria.gold.data.models.webSocket.OutMessage;
import in.bririria.gold.dialogs.BuyInsuranceDialog;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.dialogs.InfoDialog;
import in.bririria.gold.dialogs.RateShareDialog;
import in.bririria.gold.dialogs.TournamentDemoDialog;
import in.bririria.gold.dialogs.TournamentRegistrationAmountDialog;
import in.bririria.gold.dialogs.TournamentRegistrationCodeDialog;
import in.bririria.gold.fragments.PrizeDistributionFragment;
import in.bririria.gold.fragments.TournamentLeaderBoardFragment;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.AssetsDownloadManager;
import in.bririria.gold.util.FirebaseUtils;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.auth.BriririaAccessTokenRefreshRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.AnimatedCountdownView;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.QuestionView;
import in.bririria.gold.util.customviews.customCountdownView.CountdownView;
import in.bririria.gold.util.customviews.customCountdownView.DynamicConfig;

import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

/**
 * Extends BaseTournamentActivity and overrides its showDialog and cancelDialog; registrations
 * refused for location are handed to its onLocationRestricted. The screen stacks three layers: the
 * details page, a transition overlay (start button, animated count, spinner) and the question
 * layout. onBackPressed removes them from the top down.
 */
public class OnTournamentDetailsActivity extends BaseTournamentActivity {
    RelativeLayout questionRelativeLayout;
    RelativeLayout backButton;
    TextView tournamentStartTextView;
    ProgressBar tournamentDetailsCircularProgressBar;
    CountdownView tournamentDetailsCountdownView2;
    TextView timerLabelTextView;
    TextView numOfAttemptsTextView;
    TextView potSizeTextView;
    TextView numRegistrationsTextView;
    TextView tournamentStartInfoTextView;
    TextView genericButtonTextView;
    TextView feeFooterTextView;
    TextView numRegistrationsFooterTextView;
    TextView feeTextView;
    TextView amPmTextView;
    TextView dateTextView;
    TextView timeTextView;
    TextView monthTextView;
    TextView potSizeFooterTextView;
    TextView nameTextView;
    TextView tagsTextView;
    LinearLayout timerRelativeLayout;
    ImageView mediaTagImageView;
    CountdownView tournamentDetailsCountdownView1;
    BorderedLayout genericButton;
    RelativeLayout mainRelativeLayout;
    ImageView categoryImageView;
    LinearLayout demoButtonLinearLayout;
    FrameLayout demoCallOutLayout;
    ImageView demoIconImageView;
    TextView demoTextView;
    TextView tournamentTimeLabel;
    LinearLayout infoButtonLinearLayout;
    LinearLayout tournamentOptionsLayout;
    TextView attemptCountTextView;
    BorderedLayout attemptLayout;
    TextView attemptCountLabelTextView;

    FrameLayout insuranceLayout;
    LinearLayout tournamentSecuredLayout;
    BorderedLayout bannerBuyInsurance;
    TextView buyNowTextView;
    TextView tournamentInsuranceTextView;

    BriririaApplication application;

    /**
     * Starts as an empty status so conformPage and setGenericButton can run before loadUserStatus
     * answers; that response replaces the whole object.
     */
    UserStatusResponse userStatus = new UserStatusResponse();
    /**
     * Read from the launching Intent with 0 as the default; it goes into every request URL, the
     * socket auth message and the question asset name.
     */
    Long tournamentId;
    PrizeDistributionFragment prizeDistributionFragment;
    TournamentLeaderBoardFragment tournamentLeaderBoardFragment;
    OnTournament tournament;
    /**
     * Filled in place by loadLeaderboard (clear then addAll), so the field stays the same object
     * that onCreate passed to the adapter; sortLeaderBoard orders it by score and fills in ranks.
     */
    ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardList;

    /**
     * Limits the rate-and-share dialog to once per activity instance; it is set only after the
     * dialog is actually shown.
     */
    boolean postTournamentDialogShown = false;

    /**
     * Tracks the progress dialog opened by showDialog so cancelDialog can dismiss it; only the
     * most recent one is kept.
     */
    CustomDialog dialog;
    TournamentLeaderBoardAdapter leaderBoardAdapter;

    /**
     * Stops downloadTournamentAssetsAndStart from starting a second concurrent download; cleared
     * on both completion and error.
     */
    boolean assetsDownloadInProgress = false;

    Handler handler;
    /**
     * Holds the code for a code-protected tournament; the click listener resets it on each tap and
     * registerUserInTournament sends it in the request body.
     */
    String registrationCode = "";

    /**
     * Idle time in ms after the last socket traffic before a ping is sent; the server's
     * INITIALIZED message may replace it with any positive value.
     */
    int gameplayWSPingTimeout = 20000;
    /**
     * Time in ms allowed after a ping before the socket is closed; any incoming frame or message
     * before then cancels the close.
     */
    int gameplayWSPongTimeout = 10000;

    /**
     * Posted on handler. When it fires it sends a ping and arms the disconnect runnable; every
     * received text, ping or pong removes both and re-posts this one.
     */
    Runnable gameplayWSPingTimeoutRunnable;
    /**
     * Closes the socket with code 4003; it only runs if nothing arrives within
     * gameplayWSPongTimeout of a ping. With the defaults a silent connection is closed about 30 s
     * after its last traffic (20 s idle + 10 s wait).
     */
    Runnable gameplayWSDisconnectTimeoutRunnable;
    /**
     * Styling states for setGenericButton: END and INBETWEEN get fixed colours, and any other
     * value, including this one, gets the active styling and the attempts-left check.
     */
    int STATE_BEFORE_AFTER = 7000;
    int STATE_TOURNAMENT_END = 7001;
    int STATE_TOURNAMENT_INBETWEEN = 7002;
    /**
     * Index of the question on screen, copied from each question message and echoed back in the
     * answer; questionIndex + 1 equal to getNumQuestionsPerAttempt marks the last question.
     */
    Integer questionIndex = 0;
    /**
     * Copied from questionView just before each answer is sent, so the server gets the view's
     * state for that question.
     */
    Integer questionErrorCode = -1;
    /**
     * Wall-clock ms at which the current question was shown; each answer sends
     * System.currentTimeMillis() minus this value.
     */
    long lastReadTime;

//    Questions variables
    RelativeLayout transitionRelativeLayout;
    QuestionView questionView;
    CountdownView tournamentQuestionsCountdownView ;
    TextView factorTextView;
    AnimatedCountdownView animatedCountdownView;
    ProgressBar tournamentTransitionCircularProgressBar;
    ImageView transitionBackgroundImageView;

    BorderedLayout tournamentStartButton;
    CountdownView attemptTimeLeftCountdownView;
    RelativeLayout timeLeftLayout;
    TextView internetDisclaimerTextView;

    /**
     * Non-null while a socket exists. It is set to null only in the delayed disconnect and
     * connect-error handlers, and startGameplayWebSocket will not build another socket while it is
     * set.
     */
    WebSocket gameplayWS;
    /**
     * Set when the last answer is sent or the server reports the attempt finished, so the later
     * disconnect skips the connection-lost toast and back step; reset on each new connection.
     */
    boolean tournamentFinished = false;

    /**
     * Cancelled and cleared in onPause if set.
     */
    Timer leaderBoardSyncTimer;
    /**
     * One-shot phase timer from conformPage. It stays non-null while pending, so conformPage never
     * stacks a second one, and its onFinish clears it before re-running conformPage.
     */
    CountDownTimer timer;

    /**
     * Binds views, builds the keepalive runnables and the two-tab pager. No data is loaded here;
     * onResume calls loadTournament while tournament is still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_tournament_details);

        application = (BriririaApplication) this.getApplicationContext();

        tournamentId = getIntent().getLongExtra("tournamentId", 0);

        questionRelativeLayout = findViewById(R.id.questionRelativeLayout);

        transitionRelativeLayout = findViewById(R.id.transitionRelativeLayout);

        // The Handler is bound to the main looper, so keepalive runnables and the delayed socket
        // cleanups run on the UI thread even when posted from socket callbacks.
        handler = new Handler(getMainLooper());
        gameplayWSPingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                gameplayWS.sendPing();
                handler.postDelayed(gameplayWSDisconnectTimeoutRunnable, gameplayWSPongTimeout);
            }
        };

        gameplayWSDisconnectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                gameplayWS.disconnect(4003);
            }
        };

        // Without user details the app is restarted, but the method still goes on binding views
        // afterwards.
        if(application.userDetails == null) {
            Functions.restartApp(OnTournamentDetailsActivity.this);
        }
        backButton = findViewById(R.id.backButton);
        nameTextView = findViewById(R.id.nameTextView);
        tagsTextView = findViewById(R.id.tagsTextView);
        mediaTagImageView = findViewById(R.id.mediaTagImageView);
        genericButton = findViewById(R.id.genericButton);
        timeTextView = findViewById(R.id.timeTextView);
        monthTextView = findViewById(R.id.monthTextView);
        amPmTextView = findViewById(R.id.amPmTextView);
        dateTextView = findViewById(R.id.dateTextView);
        feeTextView = findViewById(R.id.feeTextView);
        tournamentDetailsCountdownView1 = findViewById(R.id.tournamentDetailsCountdownView1);
        timerRelativeLayout = findViewById(R.id.timerRelativeLayout);
        numRegistrationsFooterTextView = findViewById(R.id.numRegistrationsFooterTextView);
        feeFooterTextView = findViewById(R.id.feeFooterTextView);
        potSizeFooterTextView = findViewById(R.id.potSizeFooterTextView);
        genericButtonTextView = findViewById(R.id.genericButtonTextView);
        numRegistrationsTextView = findViewById(R.id.numRegistrationsTextView);
        tournamentStartInfoTextView = findViewById(R.id.tournamentStartInfoTextView);
        potSizeTextView = findViewById(R.id.potSizeTextView);
        numOfAttemptsTextView = findViewById(R.id.numAttemptsTextView);
        timerLabelTextView = findViewById(R.id.tournamentTimerLabel);
        tournamentDetailsCountdownView2 = findViewById(R.id.tournamentDetailsCountdownView2);
        tournamentDetailsCircularProgressBar = findViewById(R.id.tournamentDetailsCircularProgressBar);
        tournamentStartTextView =findViewById(R.id.tournamentStartTextView);
        mainRelativeLayout = findViewById(R.id.mainRelativeLayout);
        categoryImageView = findViewById(R.id.categoryImageView);
        demoButtonLinearLayout = findViewById(R.id.demoButton);
        infoButtonLinearLayout = findViewById(R.id.infoButton);
        tournamentOptionsLayout = findViewById(R.id.tournamentOptionsLayout);
        demoCallOutLayout = findViewById(R.id.demoCallOut);
        demoIconImageView = findViewById(R.id.demoIcon);
        demoTextView = findViewById(R.id.demoTextView);
        tournamentTimeLabel = findViewById(R.id.tournamentTimeLabel);

        tournamentOptionsLayout.setVisibility(View.GONE);

        attemptCountTextView = findViewById(R.id.attemptCountTextView);
        attemptLayout = findViewById(R.id.attemptLayout);
        attemptCountLabelTextView = findViewById(R.id.attemptCountLabel);

        insuranceLayout = findViewById(R.id.insuranceLayout);
        tournamentSecuredLayout = findViewById(R.id.tournamentSecuredLayout);
        bannerBuyInsurance = findViewById(R.id.bannerBuyInsurance);
        buyNowTextView = findViewById(R.id.buyNowTextView);
        tournamentInsuranceTextView = findViewById(R.id.tournamentInsuranceTextView);

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                OnTournamentDetailsActivity.this.finish();
            }
        });

        // The adapter's instantiateItem stores the two fragments in prizeDistributionFragment and
        // tournamentLeaderBoardFragment, which showDetails and conformPage then use.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // Set a custom view for each of the two tabs
        View prizeTab = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
        TextView prizeTabTextView = prizeTab.findViewById(R.id.title);
        prizeTabTextView.setText(getResources().getString(R.string.prize_distribution));
        BorderedLayout prizeTabButton = prizeTab.findViewById(R.id.button_tab);
        // The first tab starts with the selected colours and the second starts transparent so it
        // looks unselected.
        prizeTabButton.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button));
        Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(prizeTab);

        View scoresTab = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
        TextView scoresTabTextView = scoresTab.findViewById(R.id.title);
        scoresTabTextView.setText(getResources().getString(R.string.scores_n_ranks));
        BorderedLayout scoresTabButton = scoresTab.findViewById(R.id.button_tab);
        scoresTabButton.setLayoutColors(getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent));
        Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(scoresTab);

        // Selected and reselected tabs get the button colour with a shadow, and unselected tabs go
        // fully transparent. The casts need the root of tab_layout to be a BorderedLayout, because
        // that root is what setCustomView received.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getCustomView() != null) {
                    ((BorderedLayout) tab.getCustomView()).setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_shadow));
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if(tab.getCustomView() != null) {
                    ((BorderedLayout) tab.getCustomView()).setLayoutColors(getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if(tab.getCustomView() != null) {
                    ((BorderedLayout) tab.getCustomView()).setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_shadow));
                }
            }
        });
        // The first tab may already be selected by setupWithViewPager. Whether this fires
        // onTabSelected or onTabReselected, both apply the same selected style with its shadow.
        Objects.requireNonNull(tabLayout.getTabAt(0)).select();

        tournamentDetailsCircularProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

        leaderBoardList = new ArrayList<>();
        // The adapter is created here but reaches the leaderboard fragment only through the
        // updateLeaderBoard calls in conformPage.
        leaderBoardAdapter = new TournamentLeaderBoardAdapter(leaderBoardList, this);

        questionView = findViewById(R.id.questionView);
        tournamentQuestionsCountdownView = findViewById(R.id.countdownView);
        factorTextView = findViewById(R.id.factorTextView);

        animatedCountdownView = findViewById(R.id.zCountDown);
        animatedCountdownView.setTimerColor(getResources().getColor(R.color.white));

        tournamentTransitionCircularProgressBar = findViewById(R.id.tournamentTransitionCircularProgressBar);
        tournamentTransitionCircularProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
        
        tournamentStartButton = findViewById(R.id.tournamentStartButton);
        attemptTimeLeftCountdownView = findViewById(R.id.attemptTimeLeftCountdownView);
        timeLeftLayout = findViewById(R.id.timeLeftLayout);
        internetDisclaimerTextView = findViewById(R.id.disclaimerTextView);
        transitionBackgroundImageView = findViewById(R.id.transition_background_image_view);
    }

    /**
     * Sorts entries by score, highest first, then assigns competition ranks unless the first entry
     * already carries one. Example: scores 90, 80, 80, 70 get ranks 1, 2, 2, 4. While ranking it
     * also copies the current user's rank into userStatus if the status has none yet.
     */
    private void sortLeaderBoard() {
        Collections.sort(leaderBoardList, new Comparator<TournamentLeaderboardResponse.LeaderboardEntry>() {
            @Override
            public int compare(TournamentLeaderboardResponse.LeaderboardEntry u1, TournamentLeaderboardResponse.LeaderboardEntry u2) {
                return u2.score.compareTo(u1.score);
            }
        });

        // A rank on the first entry is taken to mean the list is already ranked, so local ranking
        // and the copy of the user's rank are both skipped.
        if(leaderBoardList.size() > 0 && leaderBoardList.get(0).rank != null) {
            return;
        }

        // Equal scores share a rank; the next distinct score skips the tied positions
        int rank = 0;
        int rankSkew = 1;
        int currScore = -1;

        // Trace for 90, 80, 80, 70: 90 moves rank from 0 to 1; 80 differs, so rank becomes 2; the
        // second 80 keeps 2 and raises rankSkew to 2; 70 then gets 2 + 2 = 4. currScore starts at
        // -1, so the first entry opens a new rank unless its score is -1.
        for (TournamentLeaderboardResponse.LeaderboardEntry leaderboardEntry: leaderBoardList) {
            if(leaderboardEntry.score != currScore) {
                rank = rank + rankSkew;
                currScore = leaderboardEntry.score;
                leaderboardEntry.rank = rank;
                rankSkew = 1;
            } else {
                leaderboardEntry.rank = rank;
                rankSkew++;
            }

            // The rank is filled only while userStatus has none, so a rank that came from the
            // server is kept over the local one.
            if(leaderboardEntry.uid.equals(application.userDetails.getUid()) && userStatus.getRank() == null) {
                userStatus.setRank(leaderboardEntry.rank);
            }
        }
    }

    private void hideCountdownView() {
        timerRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Formats and starts the header countdown for timeLeft ms. When it reaches zero, conformPage
     * runs again and moves the page into its next phase.
     */
    private void showCountdownView(long timeLeft) {
        timerRelativeLayout.setVisibility(View.VISIBLE);
        configureCountDown(tournamentDetailsCountdownView1, timeLeft);
        tournamentDetailsCountdownView1.start(timeLeft);
        tournamentDetailsCountdownView1.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                conformPage();
            }
        });
    }

    /**
     * Chooses a countdown's units from the remaining ms. Above 86,400,000 (one day) it shows days
     * and hours; between that and 3,600,000 (one hour) it shows hours and minutes; under an hour
     * it shows minutes and seconds. Example: 5,000,000 ms shows hours and minutes, and 120,000 ms
     * shows minutes and seconds.
     */
    public void configureCountDown(CountdownView countDown ,long timeLeft) {
            if(timeLeft > 86400000){
//                More than a day left: show days and hours.
                countDown.customTimeShow(true, true, false, false , false);
                DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                        .setSuffixDay("d")
                        .setSuffixHour("h")
                        .setShowDay(true)
                        .setShowHour(true)
                        .build();
                countDown.dynamicShow(dynamicConfig);

            }
            else if (timeLeft <  86400000 && timeLeft > 3600000 ){
                countDown.customTimeShow(false, true, true, false , false);
                DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                        .setSuffixHour("h")
                        .setSuffixMinute("m")
                        .setShowHour(true)
                        .setShowMinute(true)
                        .build();
                countDown.dynamicShow(dynamicConfig);
            }
            else if( timeLeft < 3600000){
                countDown.customTimeShow(false, false, true, true , false);
                DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                        .setSuffixMinute("m")
                        .setSuffixSecond("s")
                        .setShowMinute(true)
                        .setShowSecond(true)
                        .build();
                countDown.dynamicShow(dynamicConfig);
            }
    }

    /**
     * Fills the header from tournament: fee, registrations (with a half-size /max part when
     * capped), attempts, pot, name, registration close time and the prize table. It also writes
     * the id, attempt count and registration count into the shared
     * Globals.updateRegistrationsOnTournament object.
     */
    private void showDetails(Integer potSize) {
        // A fee of zero or less is shown as the Free string instead of an amount.
        String entryFee = tournament.getEntryFee() > 0 ? Functions.CoinsToRupeeString(tournament.getEntryFee()) : getResources().getString(R.string.free);
        String numRegistrations = String.valueOf(tournament.getNumRegistrations());
        // A negative maximum means no cap, so only the count is shown. With a cap, 45 of 100 gives
        // "45/100": startSize 2 and endSize 6 shrink "/100" to half size.
        if (tournament.getMaxParticipants() < 0) {
            numRegistrationsTextView.setText(numRegistrations);
        } else {
            int startSize = numRegistrations.length();
            numRegistrations = numRegistrations + "/" + tournament.getMaxParticipants();
            int endSize = numRegistrations.length();

            SpannableString spanText = new SpannableString(numRegistrations);
            spanText.setSpan(new RelativeSizeSpan(0.5f), startSize, endSize, 0);
            spanText.setSpan(new RelativeSizeSpan(1f), 0, startSize, 0);

            numRegistrationsTextView.setText(spanText);
        }
        // The attempts line is hidden at zero and uses the singular string for exactly one
        // attempt.
        if (tournament.getNumAttempts() > 0) {
            numOfAttemptsTextView.setVisibility(View.VISIBLE);
            String noOfAttempts =  tournament.getNumAttempts() > 1 ?
                    String.format(getResources().getString(R.string.no_of_attempts),
                            tournament.getNumAttempts()) :
                    String.format(getResources().getString(R.string.no_of_attempt),
                            tournament.getNumAttempts());
            numOfAttemptsTextView.setText(noOfAttempts);
        } else {
            numOfAttemptsTextView.setVisibility(View.GONE);
        }

        String potSizeString = Functions.CoinsToRupeeString(potSize);

        feeTextView.setText(entryFee);
        potSizeTextView.setText(potSizeString);

        nameTextView.setText(tournament.getName());
        // All four date parts come from the registration close time, shown under the end-time
        // label; this is the same time after which conformPage closes registration and attempts.
        String time = Functions.getDateTime(tournament.getRegistrationCloseTime());
        String month = Functions.getDateMonth(tournament.getRegistrationCloseTime());
        String date = Functions.getDateDay(tournament.getRegistrationCloseTime());
        String amPm = Functions.getDateAmPm(tournament.getRegistrationCloseTime());

        tournamentTimeLabel.setText(getResources().getText(R.string.end_time));

        timeTextView.setText(time);
        monthTextView.setText(month);
        dateTextView.setText(date);
        amPmTextView.setText(amPm);

        // Dynamic tables are keyed by a minimum registration count. Keys are walked from largest
        // down, and the first one not above the current registrations is used. Example: keys 0, 50
        // and 100 with 75 registrations pick 50. If no key qualifies, the prize fragment is not
        // updated.
        if (tournament.isDynamicPrizeDistribution()) {
            Integer[] dynamicPrizeIndexes = tournament.getPrizeDistributions().keySet().toArray(new Integer[0]);
            Arrays.sort(dynamicPrizeIndexes, Collections.reverseOrder());

            for (Integer index: dynamicPrizeIndexes) {
                if (tournament.getNumRegistrations() >= index) {
                    prizeDistributionFragment.updatePrizeDistribution(tournament.getPrizeDistributions().get(index), potSize);
                    break;
                }
            }
        } else {
            prizeDistributionFragment.updatePrizeDistribution(tournament.getPrizeDistribution(), potSize);
        }

        Globals.updateRegistrationsOnTournament.id = tournament.getOtid();
        Globals.updateRegistrationsOnTournament.numAttempts = tournament.getNumAttempts();
        Globals.updateRegistrationsOnTournament.numRegistrations  = tournament.getNumRegistrations();
    }

    /**
     * Called from loadTournament, not from conformPage. It reveals the options row when the
     * tournament has a demo or rules, and shows tags.
     */
    public void showDemoInfoTags() {
        if(tournament.isDemoAvailable()) {
            tournamentOptionsLayout.setVisibility(View.VISIBLE);
            demoButtonLinearLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    new TournamentDemoDialog(OnTournamentDetailsActivity.this)
                            .setTitleText(tournament.getName())
                            .setConfirmButton(getResources().getString(R.string.play), new TournamentDemoDialog.Callback() {
                                @Override
                                public void onClick(TournamentDemoDialog sDialog) {
                                    sDialog.dismiss();
                                    // The demo lobby gets the tournament topic, a fixed demo type
                                    // and an empty assets URL.
                                    Intent intent = new Intent(OnTournamentDetailsActivity.this, DemoReliveLobbyActivity.class)
                                            .putExtra("tournamentType", "demo")
                                            .putExtra("tournamentTopic", tournament.getTopic())
                                            .putExtra("tournamentAssetsUrl", "");
                                    startActivity(intent);
                                }
                            }).show();
                }
            });

            // New users get a highlighted demo button. The call-out appears 1000 ms after this
            // runs and is hidden 7000 ms later, so it shows from about 1 s to 8 s.
            if (application.userDetails.isNewUser()) {
                demoButtonLinearLayout.setBackground(getResources().getDrawable(R.drawable.bg_demo_highlight));
                demoIconImageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                demoTextView.setTextColor(getResources().getColor(R.color.white));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if(demoCallOutLayout != null) {
                            demoCallOutLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if(demoCallOutLayout != null) {
                                        demoCallOutLayout.setVisibility(View.GONE);
                                    }
                                }
                            }, 7000);
                        }
                    }
                }, 1000);
            }
        } else {
            demoButtonLinearLayout.setVisibility(View.GONE);
        }

        // The options row becomes visible if either the demo or the rules button applies;
        // whichever button does not apply is hidden on its own.
        if(tournament.getInfo().size() > 0 ) {
            tournamentOptionsLayout.setVisibility(View.VISIBLE);
            infoButtonLinearLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    new InfoDialog(OnTournamentDetailsActivity.this)
                            .setTitle(getResources().getString(R.string.rules))
                            .setInfoList(tournament.getInfo())
                            .show();
                }
            });
        } else {
            infoButtonLinearLayout.setVisibility(View.GONE);
        }

        // The media-tag icon is only considered when tags exist, and it is shown when the
        // tournament has an assets URL.
        if (tournament.getTags().size() > 0) {
            tagsTextView.setVisibility(View.VISIBLE);
            tagsTextView.setText(Functions.getTagsText(this, tournament.getTags(), 2, 2, getResources().getColor(R.color.tags_bg)), TextView.BufferType.SPANNABLE);

            if (!tournament.getAssetsUrl().isEmpty()) {
                mediaTagImageView.setVisibility(View.VISIBLE);
            }
        } else {
            tagsTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Sets the main button's text (upper-cased), click listener and spinner, then styles it by
     * state. INBETWEEN and END use fixed colours and hide the attempt badge. Any other state uses
     * re-attempt colours once the user has played, and shows the badge while attempts remain. With
     * none left, it calls itself with the attempts-over text, a null listener and END, which ends
     * the recursion.
     */
    private void setGenericButton(String btnText, View.OnClickListener listener, boolean showProgress, int state) {
        genericButtonTextView.setText(btnText.toUpperCase());
        genericButton.setOnClickListener(listener);

        if (showProgress) {
            tournamentDetailsCircularProgressBar.setVisibility(View.VISIBLE);
        } else {
            tournamentDetailsCircularProgressBar.setVisibility(View.GONE);
        }

        if(state == STATE_TOURNAMENT_INBETWEEN) {
            genericButton.setLayoutColors(getResources().getColor(R.color.expired_tournament_card_button), getResources().getColor(R.color.expired_tournament_card_border), getResources().getColor(R.color.expired_tournament_card_shadow));
            showAttemptCount(false);
        } else if (state == STATE_TOURNAMENT_END) {
            genericButton.setLayoutColors(getResources().getColor(R.color.promo_banner_color_button), getResources().getColor(R.color.promo_banner_color_border), getResources().getColor(R.color.promo_banner_color_shadow));
            showAttemptCount(false);
        } else {
            // Example: with a maximum of 5 and 2 used, 3 remain and the badge shows; with 5 used,
            // 0 remain and the button turns into attempts over with no click action.
            if (userStatus.getAttemptsCount() > 0) {
                genericButton.setLayoutColors(getResources().getColor(R.color.active_tournament_card_button), getResources().getColor(R.color.active_tournament_card_border), getResources().getColor(R.color.active_tournament_card_shadow));
                attemptLayout.setLayoutColors(getResources().getColor(R.color.on_reattempt_button), getResources().getColor(R.color.on_reattempt_button), getResources().getColor(R.color.on_reattempt_button));
                attemptCountTextView.getBackground().setTint(getResources().getColor(R.color.on_reattempt_circle));
            } else {
                genericButton.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_border), getResources().getColor(R.color.relive_tournament_card_shadow));
            }
            int attemptsLeft = (tournament.getMaxAttemptsPerParticipant() - userStatus.getAttemptsCount());
            if (attemptsLeft > 0) {
                showAttemptCount(true);
            } else {
                setGenericButton(getResources().getString(R.string.attempts_over), null, false, STATE_TOURNAMENT_END);
            }
        }
    }

    /**
     * Central redraw, re-run after every load, timer end, clock-skew change and registration.
     * BriririaClock time picks the phase: before startTime the tournament is upcoming, up to
     * registration close it is open for attempts, and after that it is closed. Any exception shows
     * the loading error, is reported to FirebaseUtils and leaves through onBackPressed, so callers
     * must set tournament first.
     */
    private void conformPage() {
        try {
            long currTime = BriririaClock.getCurrentTimestamp();
            long startTime = tournament.getStartTime();
            long regCloseTime = tournament.getRegistrationCloseTime();

            int potSize = tournament.getPotSize();

            // Before any phase logic runs, the leaderboard adapter gets the end time as the result
            // time and whether results are processed.
            leaderBoardAdapter.setTournamentResultTime(Functions.getDateString(tournament.getEndTime()), tournament.isResultProcessed());

            showDetails(potSize);

            if (currTime <= startTime) {
                long timeLeft = startTime - currTime;
                showCountdownView(timeLeft);

                timerLabelTextView.setText(getResources().getString(R.string.starts_in));

                // A phase timer is armed only when the start is under 3 minutes (180,000 ms) away;
                // for longer waits, the header countdown's end listener re-runs conformPage. The
                // extra 0.2 minute (12,000 ms) makes the timer fire after the boundary, so the
                // recomputation lands in the next phase.
                if (timer == null && !isDestroyed() && timeLeft < minutesToMilliSeconds(3)) {
                    timeLeft = timeLeft + minutesToMilliSeconds(0.2);
                    // The interval equals the whole duration, so only onFinish does work and
                    // onTick is left empty.
                    timer = new CountDownTimer(timeLeft, timeLeft) {
                        @Override
                        public void onTick(long timeLeft) {
                        }

                        @Override
                        public void onFinish() {
                            timer = null;
                            conformPage();
                        }
                    }.start();
                }

                setGenericButton(getResources().getString(R.string.upcoming), null, false, STATE_BEFORE_AFTER);

            } else if (currTime <= regCloseTime) {
                long timeLeft = regCloseTime - currTime;
                showCountdownView(timeLeft);

                timerLabelTextView.setText(getResources().getString(R.string.timer_label));

                // During registration the timer is armed whatever the distance, again with 12,000
                // ms added, so conformPage runs once more just after registration closes.
                if (timer == null && !isDestroyed()) {
                    timeLeft = timeLeft + minutesToMilliSeconds(0.2);
                    timer = new CountDownTimer(timeLeft, timeLeft) {
                        @Override
                        public void onTick(long timeLeft) {
                        }

                        @Override
                        public void onFinish() {
                            timer = null;
                            conformPage();
                        }
                    }.start();
                }

                // In the open phase the button starts as Attempt with the registration listener.
                // Registered users who have played and have no pending attempt get the Re-attempt
                // label with the same listener. setGenericButton may then turn either one into
                // Attempts over.
                setGenericButton(getResources().getString(R.string.attempt_tournament), registerTournamentListener, false, STATE_BEFORE_AFTER);

                if (userStatus.isRegistered()) {
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    if (userStatus.getAttemptsCount() > 0 && !userStatus.isAttemptPending()) {
                        setGenericButton(getResources().getString(R.string.reattempt_tournament), registerTournamentListener, false, STATE_BEFORE_AFTER);
                    }
                } else {
                    // Unregistered users in the open phase see the fragment's result message
                    // instead of the board.
                    tournamentLeaderBoardFragment.showOnTournamentResultMessage();
                }

            } else {
                // In the closed phase there is no countdown and the button has no listener. The
                // board, post-tournament dialog and win logging run only for registered users or
                // once results are processed.
                hideCountdownView();
                setGenericButton(getResources().getString(R.string.registrations_closed), null, false, STATE_TOURNAMENT_END);
                if (userStatus.isRegistered() || tournament.isResultProcessed()) {
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    showPostTournamentDialog();
                    logTournamentWin();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
            FirebaseUtils.nonFatal(e);
            this.onBackPressed();
        }
    }

    /**
     * Offers to share a winnings card at most once per activity. It does so only when the user won
     * coins and has not shared for this tournament before, which is tracked by a per-tournament
     * isShared_ preference.
     */
    private void showPostTournamentDialog() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean shared = sharedPref.getBoolean("isShared_" + tournament.getOtid().toString(), false);
        if (postTournamentDialogShown) {
            return;
        }

        if (userStatus.getWinnings().getActualCoins() > 0 && !shared) {
            new RateShareDialog(OnTournamentDetailsActivity.this)
                .setShareRateText(getResources().getString(R.string.rate_n_share_dialog_header_1), getResources().getString(R.string.rate_n_share_dialog_header_2), Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins()))
                .setShareButton(getResources().getString(R.string.rate_n_share_btn_2), new RateShareDialog.Callback() {
                    @Override
                    public void onClick(RateShareDialog sDialog) {
                        sDialog.dismiss();

                        // The share card is inflated without a parent; setShareLayout lays it out
                        // and draws it off-screen.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View render = inflater.inflate(R.layout.render_share_layout, null);

                        showDialog(getResources().getString(R.string.loading));
                        // The avatar is fetched as a Bitmap under a loading dialog. If that fails,
                        // the card is still built, only without the picture.
                        Glide.with(OnTournamentDetailsActivity.this).asBitmap().load(application.userDetails.getAvatarUrl()).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                cancelDialog();
                                setShareLayout(render, Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins()), resource);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                cancelDialog();
                                setShareLayout(render, Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins()), null);
                            }
                        });

                        // The shared flag is written as soon as the share button is tapped, before
                        // the image is ready; commit writes it synchronously.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isShared_" + tournament.getOtid().toString(), true);
                        editor.commit();
                    }
                })
                .show();

            postTournamentDialogShown = true;
        }
    }

    /**
     * Renders the card view into a bitmap and shares it. measure(0, 0) uses an unspecified spec,
     * so the view takes its content size, and that size sets the ARGB_8888 bitmap before the
     * second layout and draw. The JPEG, at quality 100, goes to cache/images/shareImage.jpg and is
     * shared through FileProvider with read permission, along with the remote-config referral
     * text.
     */
    void setShareLayout(View view, String amount, Bitmap bitmap) {
        if (bitmap != null) {
            ImageView imageView = view.findViewById(R.id.profileImageView);
            imageView.setImageBitmap(bitmap);
        }

        TextView amountTextView = view.findViewById(R.id.amountTextView);
        amountTextView.setText(amount);

        TextView codeTextView = view.findViewById(R.id.codeTextView);
        codeTextView.setText("Use my referral code " + application.userDetails.getReferralCode() + " to get started");

        view.layout(0, 0, 0, 0);
        view.measure(0, 0);
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(0, 0, view.getMeasuredWidth(),view.getMeasuredHeight());
        view.draw(canvas);

        try {
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs();

            FileOutputStream stream = new FileOutputStream(cachePath + "/shareImage.jpg");
            returnedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();

            // The same cache folder is rebuilt to give FileProvider the exact file just written;
            // the provider's configured paths must cover this images folder.
            File imagePath = new File(getCacheDir(), "images");
            Uri imageUri = FileProvider.getUriForFile(this, "in.bririria.gold.fileprovider", new File(imagePath, "shareImage.jpg") );
            if (imageUri != null) {
                String briririaGoldReferralLink = application.remoteConfig.briririaGoldReferralLink;
                String referralText = application.remoteConfig.referralText;
                String referralTextHeader = application.remoteConfig.referralTextHeader;
                String referralCode = application.userDetails.getReferralCode();
                // The %link and %code placeholders in the remote-config text are replaced with the
                // referral link and the user's own code.
                String msg = referralText.replace("%link", briririaGoldReferralLink).replace("%code", referralCode);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, referralTextHeader);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("*/*");
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs one Branch win event per tournament on this device. It returns early when there is no
     * rank, when the rank is 0, before results are processed, or when the logTournamentWin_
     * preference is already false. Past that check, the flag is cleared even when the user won
     * nothing, so a zero-winnings visit also ends future logging.
     */
    private void logTournamentWin() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isWinnable = sharedPref.getBoolean("logTournamentWin_" + tournament.getOtid(), true);
        if (userStatus.getRank() == null || userStatus.getRank() == 0 || (!tournament.isResultProcessed()) || !isWinnable) {
            return;
        }

        if (userStatus.getWinnings().getActualCoins() > 0) {
            // The event name follows the same free, gold or bonus split used for the registration
            // and finish events.
            if (tournament.getEntryFee() == 0) {
                new BranchEvent("FREE_ON_TOURNAMENT_WON").logEvent(this);
            } else if (tournament.isGold()) {
                new BranchEvent("PAID_ON_TOURNAMENT_WON").logEvent(this);
            } else {
                new BranchEvent("BONUS_ON_TOURNAMENT_WON").logEvent(this);
            }
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("logTournamentWin_" + tournament.getOtid(), false);
        editor.commit();
    }

    /**
     * Click path for Attempt and Re-attempt. A pending attempt skips payment and starts at once.
     * Otherwise the listener checks the registration code and picks a payment route from the fee,
     * tournament type and the user's balances. It then registers straight away (free entry), shows
     * an amount dialog, or shows an error that leads to top-up or referrals.
     */
    public View.OnClickListener registerTournamentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(userStatus.isAttemptPending()) {
                startTournament();
                return;
            }
            registrationCode = "";
            String useTickets = "";

            // Code-protected tournaments read the entered code from the clicked view's tag. A
            // missing tag counts as empty and opens the code dialog; a wrong code shows a toast
            // and nothing is registered.
            if (!tournament.getRegistrationCode().isEmpty()) {
                try {
                    registrationCode = v.getTag().toString();
                } catch (Exception e) {
                    registrationCode = "";
                }

                if (registrationCode.isEmpty()) {
                    new TournamentRegistrationCodeDialog(OnTournamentDetailsActivity.this).show();
                    return;
                } else if (!registrationCode.equals(tournament.getRegistrationCode())) {
                    Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.tournament_wrong_code), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            String primaryPaymentMethod = "";
            String primaryDeductionAmount = "";
            String secondaryPaymentMethod = "";
            String secondaryDeductionAmount = "";

            // Free entry registers immediately, with no dialog and no ticket.
            if (tournament.getEntryFee() == 0) {
                registerUserInTournament(false);
                return;
            } else if (!tournament.isGold() && application.userDetails.getBonusCoins() >= tournament.getEntryFee()) {
                primaryPaymentMethod = getResources().getString(R.string.bonus_money);
                primaryDeductionAmount = Functions.CoinsToRupeeString(tournament.getEntryFee());
                useTickets = "";
            } else if (tournament.isGold()) {
                // Gold fees draw from added coins first and take the rest from winnings (actual
                // coins). Example: a fee of 100 with 60 added and 50 actual takes 60 from play
                // money and 40 from winnings. The ticket option is offered only when the user has
                // tickets and the tournament allows them.
                if(application.userDetails.getAddedCoins() + application.userDetails.getActualCoins() >= tournament.getEntryFee()) {
                    int playMoneyDeductions = 0;
                    int winningsDeductions = 0;
                    if (application.userDetails.getAddedCoins() >= tournament.getEntryFee()) {
                        playMoneyDeductions = tournament.getEntryFee();
                    } else {
                        playMoneyDeductions = application.userDetails.getAddedCoins();
                        winningsDeductions = tournament.getEntryFee() - application.userDetails.getAddedCoins();
                    }

                    primaryPaymentMethod = getResources().getString(R.string.play_money);
                    primaryDeductionAmount = Functions.CoinsToRupeeString(playMoneyDeductions);

                    secondaryPaymentMethod = getResources().getString(R.string.winnings);
                    secondaryDeductionAmount = Functions.CoinsToRupeeString(winningsDeductions);
                    if (application.userDetails.getTickets() > 0 && tournament.isTicketsAllowed()) {
                        useTickets = "1";
                    } else {
                        useTickets = "";
                    }
                } else if (application.userDetails.getTickets() > 0 && tournament.isTicketsAllowed()) {
                    new TournamentRegistrationAmountDialog(OnTournamentDetailsActivity.this).setTexts("", "", "", "", "1")
                            .setDisclaimer(tournament.getDisclaimer())
                            .selectMoneyListener(new TournamentRegistrationAmountDialog.SelectMoneyListener() {
                                @Override
                                public void onClick(TournamentRegistrationAmountDialog dialog) {
                                    dialog.dismiss();
                                    registerUserInTournament(false);
                                }
                            }).selectTicketListener(new TournamentRegistrationAmountDialog.SelectTicketListener() {
                                @Override
                                public void onClick(TournamentRegistrationAmountDialog dialog) {
                                    dialog.dismiss();
                                    registerUserInTournament(true);
                                }
                            })
                            .show();
                    return;
                } else {
                    // With too few coins and no usable ticket, the error dialog leads to the
                    // wallet screen and asks it to open its payment dialog.
                    showErrorDialog(
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.tournament_detail_dialog_message_2),
                            getResources().getString(R.string.tournament_btn_text_2),
                            new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog sDialog) {
                                    sDialog.dismiss();
                                    startActivity(new Intent(OnTournamentDetailsActivity.this, UserCoinsActivity.class).putExtra("showPaymentDialog", true));
                                }
                            });
                    return;
                }
            } else {
                // Non-gold with too few bonus coins: the error dialog leads to the referral
                // screen.
                showErrorDialog(
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.tournament_detail_dialog_message_1),
                        getResources().getString(R.string.tournament_btn_text_1),
                        new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog sDialog) {
                                sDialog.dismiss();
                                startActivity(new Intent(OnTournamentDetailsActivity.this, UserReferralActivity.class));
                            }
                        });
                return;
            }

            // Choosing money registers without a ticket and choosing a ticket registers with one;
            // both dismiss the dialog first.
            if (!primaryPaymentMethod.isEmpty() || !secondaryPaymentMethod.isEmpty() || !useTickets.isEmpty()) {
                new TournamentRegistrationAmountDialog(OnTournamentDetailsActivity.this).setTexts(primaryPaymentMethod, primaryDeductionAmount, secondaryPaymentMethod, secondaryDeductionAmount, useTickets)
                        .setDisclaimer(tournament.getDisclaimer())
                        .selectMoneyListener(new TournamentRegistrationAmountDialog.SelectMoneyListener() {
                            @Override
                            public void onClick(TournamentRegistrationAmountDialog dialog) {
                                dialog.dismiss();
                                registerUserInTournament(false);
                            }
                        }).selectTicketListener(new TournamentRegistrationAmountDialog.SelectTicketListener() {
                            @Override
                            public void onClick(TournamentRegistrationAmountDialog dialog) {
                                dialog.dismiss();
                                registerUserInTournament(true);
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Checks capacity and profile, then posts the registration with registrationCode and the
     * ticket choice. The capacity check applies only to users not yet registered in a capped
     * tournament (maximum of 0 or more), so registered users can re-attempt when it is full. A
     * missing username or phone each lead to the profile screen, with a combined message when both
     * are missing.
     */
    private void registerUserInTournament(boolean useTicket) {
        if (!userStatus.isRegistered() && tournament.getMaxParticipants() >= 0 && tournament.getNumRegistrations() >= tournament.getMaxParticipants()) {
            showErrorDialog(
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.tournament_detail_dialog_message_3),
                    getResources().getString(R.string.ok),
                    new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
            return;
        } else if (application.userDetails.getUsername() == null && application.userDetails.getPhone() == null) {
            showErrorDialog(
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.tournament_detail_dialog_message_4),
                    getResources().getString(R.string.tournament_btn_text_3),
                    new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog sDialog) {
                            sDialog.dismiss();
                            startActivity(new Intent(OnTournamentDetailsActivity.this, UserProfileActivity.class));
                        }
                    });
            return;
        } else if (application.userDetails.getUsername() == null) {
            showErrorDialog(
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.tournament_detail_dialog_message_5),
                    getResources().getString(R.string.tournament_btn_text_4),
                    new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog sDialog) {
                            sDialog.dismiss();
                            startActivity(new Intent(OnTournamentDetailsActivity.this, UserProfileActivity.class));
                        }
                    });
            return;
        } else if (application.userDetails.getPhone() == null) {
            showErrorDialog(
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.tournament_detail_dialog_message_6),
                    getResources().getString(R.string.tournament_btn_text_5),
                    new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog sDialog) {
                            sDialog.dismiss();
                            startActivity(new Intent(OnTournamentDetailsActivity.this, UserProfileActivity.class));
                        }
                    });
            return;
        }

        showDialog(getResources().getString(R.string.tournament_dialog_registering));
        String url = String.format(ApiEndpoints.getOnTournamentRegistrationUrl(), application.userDetails.getLanguagePreference(), tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST,
                    url, new TournamentRegistrationRequest(registrationCode, useTicket))
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        // The registering dialog is closed before any outcome is handled.
                        cancelDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(OnTournamentDetailsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                TournamentRegistrationResponse apiResponse = new Gson().fromJson(response.response, TournamentRegistrationResponse.class);
                                if (apiResponse.isSuccess()) {
                                    // Analytics split: free, gold or bonus. Gold uses a standard
                                    // spend event with revenue of fee / 10.0, for example 250
                                    // becomes 25.0.
                                    if (tournament.getEntryFee() == 0) {
                                        new BranchEvent("FREE_ON_TOURNAMENT_REGISTRATION").logEvent(OnTournamentDetailsActivity.this);
                                    } else if (tournament.isGold()) {
                                        new BranchEvent(BRANCH_STANDARD_EVENT.SPEND_CREDITS)
                                                .setCurrency(CurrencyType.INR)
                                                .setDescription("Customer paid for gold tournament")
                                                .setRevenue(tournament.getEntryFee() / 10.0)
                                                .addCustomDataProperty("payment_type", "gold_on_tournament")
                                                .logEvent(OnTournamentDetailsActivity.this);
                                    } else {
                                        new BranchEvent("BONUS_ON_TOURNAMENT_REGISTRATION").logEvent(OnTournamentDetailsActivity.this);
                                    }

                                    // Counts are replaced only when the server sends both;
                                    // otherwise the local counts stay.
                                    if (apiResponse.getNumAttempts() != null && apiResponse.getNumRegistrations() != null) {
                                        tournament.setNumAttempts(apiResponse.getNumAttempts());
                                        tournament.setNumRegistrations(apiResponse.getNumRegistrations());
                                    }

                                    // userStatus is updated before conformPage so the redraw uses
                                    // it. The insurance flag is set afterwards and read by
                                    // updateInsuranceLayout right away.
                                    userStatus.addRegistration();

                                    conformPage();

                                    userStatus.setInsuranceApplicable(apiResponse.getInsuranceApplicable());

                                    updateInsuranceLayout();

                                    // Records the tournament in shared Globals collections and
                                    // applies the server's deduction amounts to the cached
                                    // balances through the increment calls.
                                    Globals.myOnTournamentsSet.add(tournamentId);
                                    Globals.myOnTournamentListForLobby.add(tournament);

                                    application.userDetails.setInactive(false);
                                    application.userDetails.incrementAddedCoins(apiResponse.getDeductions().getAddedCoins());
                                    application.userDetails.incrementActualCoins(apiResponse.getDeductions().getActualCoins());
                                    application.userDetails.incrementBonusCoins(apiResponse.getDeductions().getBonusCoins());
                                    application.userDetails.incrementTickets(apiResponse.getDeductions().getTickets());

                                    CustomDialog successDialog = new CustomDialog(OnTournamentDetailsActivity.this, CustomDialog.SUCCESS_TYPE)
                                            .setTitleText(getResources().getString(R.string.success))
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog sDialog) {
                                                    sDialog.dismiss();
                                                }
                                            });
                                    // The attempt starts whenever the success dialog is dismissed,
                                    // whether by OK or any other way.
                                    successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            startTournament();
                                        }
                                    });
                                    successDialog.show();
                                } else {
                                    // A location error type goes to onLocationRestricted with the
                                    // reported state, or an empty string if none; other failures
                                    // show the server's message.
                                    if (apiResponse.errorType != null && apiResponse.errorType.equals("location")) {
                                        onLocationRestricted(apiResponse.state != null ? apiResponse.state : "");
                                    } else {
                                        showErrorDialog(
                                                "",
                                                apiResponse.getError(),
                                                getResources().getString(R.string.ok),
                                                new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog sDialog) {
                                                        sDialog.cancel();
                                                    }
                                                });
                                    }
                                }
                            } catch (Exception e) {
                                showErrorDialog(
                                        "",
                                        getResources().getString(R.string.error_occurred),
                                        getResources().getString(R.string.ok),
                                        new CustomDialog.Callback() {
                                            @Override
                                            public void onClick(CustomDialog sDialog) {
                                                sDialog.cancel();
                                            }
                                        });
                            }
                        } else {
                            showErrorDialog(
                                    "",
                                    getResources().getString(R.string.error_occurred),
                                    getResources().getString(R.string.ok),
                                    new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog sDialog) {
                                            sDialog.cancel();
                                        }
                                    });
                        }
                    }
                })
                .start();
    }

    /**
     * Skips the dialog once the activity is finishing or destroyed, because a dialog needs a live
     * window; in that case the callback never runs.
     */
    public void showErrorDialog(String title, String message, String btnText, CustomDialog.Callback callBack){
        if(!this.isFinishing() && !this.isDestroyed()) {
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitle(title)
                    .setContentText(message)
                    .setConfirmButton(btnText, callBack)
                    .show();
            }
    }

    /**
     * Opens the transition overlay with a start button and a countdown to registration close,
     * floored at 15 s; for example, 5 s before close it still counts 15 s. When the countdown
     * ends, the start button is clicked automatically. Clicking stops the countdown and runs a
     * 6-step animated count. After that, assets are downloaded if the tournament has an assets
     * URL; otherwise the socket is opened directly.
     */
    private void startTournament() {
        transitionBackgroundImageView.setImageDrawable(getResources().getDrawable(R.drawable.question_bg));
        transitionRelativeLayout.setVisibility(View.VISIBLE);
        timeLeftLayout.setVisibility(View.VISIBLE);
        tournamentStartButton.setVisibility(View.VISIBLE);
        internetDisclaimerTextView.setVisibility(View.VISIBLE);
        long timeLeft = Math.max(
                tournament.getRegistrationCloseTime() - BriririaClock.getCurrentTimestamp(),
                15 * 1000
        );
        configureCountDown(attemptTimeLeftCountdownView, timeLeft);
        attemptTimeLeftCountdownView.start(timeLeft);
        attemptTimeLeftCountdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                tournamentStartButton.callOnClick();
            }
        });
        tournamentStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeLeftLayout.setVisibility(View.GONE);
                tournamentStartButton.setVisibility(View.GONE);
                internetDisclaimerTextView.setVisibility(View.GONE);
                // The end listener is cleared before stop so the countdown cannot click the start
                // button again.
                attemptTimeLeftCountdownView.setOnCountdownEndListener(null);
                attemptTimeLeftCountdownView.stop();
                animatedCountdownView.setVisibility(View.VISIBLE);
                animatedCountdownView.setCountNStart(OnTournamentDetailsActivity.this, 6);
                animatedCountdownView.setCallback(new AnimatedCountdownView.Callback() {
                    @Override
                    public void onCountDownFinish() {
                        animatedCountdownView.setVisibility(View.GONE);
                        tournamentTransitionCircularProgressBar.setVisibility(View.VISIBLE);
                        // The download path opens the socket itself once the zip arrives.
                        if (!tournament.getAssetsUrl().isEmpty()) {
                            downloadTournamentAssetsAndStart();
                        } else {
                            startGameplayWebSocket();
                        }
                    }
                });
            }
        });
    }

    /**
     * Dismisses and forgets the tracked progress dialog; if dismissing throws, the screen backs
     * out through onBackPressed.
     */
    @Override
    void cancelDialog() {
        try {
            if (dialog != null){
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        } catch (Exception e) {
            this.onBackPressed();
        }
    }

    /**
     * Opens a non-cancelable progress dialog and stores it in dialog, replacing any earlier
     * reference.
     */
    @Override
    void showDialog(String str) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(str);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Pairs with onResume: unregisters the skew receiver, stops any leaderboard sync timer and
     * pauses question media.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timestampSkewUpdateReceiver);
        if(leaderBoardSyncTimer != null) {
            leaderBoardSyncTimer.purge();
            leaderBoardSyncTimer.cancel();
            leaderBoardSyncTimer = null;
        }
        questionView.pauseMediaPlayer();
        super.onPause();
    }

    /**
     * Shows a loading dialog. If the tournament is already loaded, the dialog is closed at once
     * and only the insurance banner is refreshed; otherwise loadTournament closes it when its
     * response arrives. Each resume asks BriririaClock to sync and re-registers the receiver for
     * its "timestamp-skew-changed" broadcast.
     */
    @Override
    protected void onResume() {
        showDialog(getResources().getString(R.string.loading));
        if (tournament != null) {
            cancelDialog();
            updateInsuranceLayout();
        } else {
            loadTournament();
        }

        BriririaClock.sync(this, false);
        
        LocalBroadcastManager.getInstance(this).registerReceiver(timestampSkewUpdateReceiver, new IntentFilter("timestamp-skew-changed"));
        super.onResume();
    }

    /**
     * BriririaClock broadcasts when its server offset changes. The phase boundaries in conformPage
     * depend on that offset, so the page is recomputed.
     */
    BroadcastReceiver timestampSkewUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tournament != null) {
                conformPage();
            }
        }
    };

    /**
     * Fetches the user's status, replaces userStatus, and redraws the page and banner. It then
     * loads the leaderboard when the user is registered or results are processed. Any failure
     * shows a toast and calls onBackPressed, which on the details page finishes the activity.
     */
    private void loadUserStatus() {
        String url = String.format(ApiEndpoints.getOnTournamentUserStatusUrl(), application.userDetails.getLanguagePreference(), tournamentId.toString());

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET,
                url, null)
            .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse response) {
                    if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                        Functions.restartApp(OnTournamentDetailsActivity.this);
                    } else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                        try {
                            UserStatusResponse apiResponse = new Gson().fromJson(response.response,UserStatusResponse.class);

                            if (apiResponse.isSuccess()) {
                                userStatus = apiResponse;
                                conformPage();
                                updateInsuranceLayout();

                                if (userStatus.isRegistered() || tournament.isResultProcessed()) {
                                    loadLeaderboard();
                                }
                            } else {
                                Toast.makeText(OnTournamentDetailsActivity.this, apiResponse.getError(), Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        } catch (Exception e) {
                            Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    } else {
                        Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                }
            })
            .start();
    }

    /**
     * Refills the shared list, ranks it and redraws. A server error only shows a toast; a parse
     * error, or any non-success code other than sign-in, is ignored.
     */
    private void loadLeaderboard() {
        String url = String.format(ApiEndpoints.getOnTournamentLeaderboardUrl(), application.userDetails.getLanguagePreference(), tournamentId.toString());

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET,
                    url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(OnTournamentDetailsActivity.this);
                        } else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                TournamentLeaderboardResponse apiResponse = new Gson().fromJson(response.response, TournamentLeaderboardResponse.class);

                                if (apiResponse.isSuccess()) {
                                    leaderBoardList.clear();
                                    leaderBoardList.addAll(apiResponse.getLeaderboard());
                                    sortLeaderBoard();
                                    conformPage();
                                } else {
                                    Toast.makeText(OnTournamentDetailsActivity.this, apiResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) { }
                        }
                    }
                })
                .start();
    }

    /**
     * First load: stores the tournament, hands it to both fragments, starts the status request and
     * icon load, shows demo, info and tags, redraws and checks insurance. The status response
     * arrives later and triggers another redraw with the user's real status.
     */
    private void loadTournament() {
        String url = String.format(ApiEndpoints.getOnTournamentDetailsUrl(), application.userDetails.getLanguagePreference(), String.valueOf(tournamentId));

        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET,
                url, null)
            .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse response) {
                    cancelDialog();
                    if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                        Functions.restartApp(OnTournamentDetailsActivity.this);
                    } else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                        try {
                            OnTournament apiResponse = new Gson().fromJson(response.response, OnTournament.class);

                            if (apiResponse.isSuccess()) {
                                tournament = apiResponse;

                                // The fragments must already have been instantiated by the pager,
                                // because these calls go through the fields set in
                                // instantiateItem.
                                prizeDistributionFragment.setOnTournament(tournament);
                                tournamentLeaderBoardFragment.setTournament(tournament);

                                loadUserStatus();
                                loadCategoryIcon();
                                showDemoInfoTags();

                                conformPage();
                                checkForInsurance();
                            } else {
                                Toast.makeText(OnTournamentDetailsActivity.this, apiResponse.getError(), Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        } catch (Exception e) {
                            Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    } else {
                        Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                }
            })
            .start();
    }

    /**
     * Glide is given the application context, so the icon request is not tied to this activity's
     * lifecycle; the category icon drawable serves as both placeholder and error image.
     */
    private void loadCategoryIcon() {
        if (tournament.getTopic() != null) {
            String url = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, tournament.getTopic().toString());

            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.category_icon).error(R.drawable.category_icon);
            Glide.with(application).setDefaultRequestOptions(requestOptions).load(url).into(categoryImageView);
        }
    }

    /**
     * Truncates to int milliseconds: 3 gives 180,000 and 0.2 gives 12,000.
     */
    private int minutesToMilliSeconds(double minutes) {
        return (int) (minutes * 60 * 1000);
    }

    /**
     * Opens the gameplay socket only while none is set, the transition overlay is up and the
     * activity is alive; backing out of the overlay therefore also ends the 7 s connect-error
     * retries. The listener runs on the socket library's threads, so UI work goes through
     * runOnUiThread and socket cleanup through the main-thread handler. Flow: connect, server
     * INITIALIZED, token refresh and AUTH, then questions until the attempt finishes or the socket
     * drops.
     */
    private void startGameplayWebSocket() {
        if (gameplayWS != null || transitionRelativeLayout.getVisibility() != View.VISIBLE || isDestroyed()) {
            return;
        }

        try {
            // The 10000 passed to createSocket is the connection timeout in ms.
            gameplayWS = new WebSocketFactory().createSocket(
                    ApiEndpoints.getOnTournamentGameplayWebsocketUrl(),
                    10000
            );
            gameplayWS.addListener(new WebSocketAdapter() {
                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    // FLAG_SECURE is lifted as soon as the socket drops.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            preventScreenOverlay(false);
                        }
                    });
                    // A server close with code 4004 is final: the socket is dropped as below, so
                    // that the next attempt opens a new one, but without the message and exit.
                    final boolean finalClose = closedByServer && serverCloseFrame.getCloseCode() == 4004;
                    // Cleanup waits 1000 ms on the main thread, then clears the socket and both
                    // keepalive runnables so a later start can open a fresh socket. Unless the
                    // attempt finished or the server sent the final close, the user gets the
                    // connection-lost toast and one back step.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            gameplayWS = null;
                            handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                            handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);

                            if (!tournamentFinished && !finalClose) {
                                Toast.makeText(
                                        OnTournamentDetailsActivity.this,
                                        getResources().getString(R.string.tournament_detail_message_2),
                                        Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        }
                    }, 1000);
                }

                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);

                    // The flag is reset for each connection, so a finish from an earlier attempt
                    // cannot silence this connection's disconnect message.
                    tournamentFinished = false;

                    // Starts the keepalive cycle. FLAG_SECURE then blocks screenshots and
                    // non-secure displays while questions can arrive.
                    handler.postDelayed(
                            gameplayWSPingTimeoutRunnable,
                            gameplayWSPingTimeout
                    );
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            preventScreenOverlay(true);
                        }
                    });
                }

                @Override
                public void onTextMessage(WebSocket websocket, String text) throws Exception {
                    super.onTextMessage(websocket, text);

                    // Any message counts as traffic, so the keepalive is pushed back before the
                    // message is parsed.
                    handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                    handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                    handler.postDelayed(
                            gameplayWSPingTimeoutRunnable,
                            gameplayWSPingTimeout
                    );

                    InMessage message = new Gson().fromJson(text, InMessage.class);

                    // 1: initialized, 4: question, 6: attempt already played
                    switch (message.method) {
                        case MethodTypes.INITIALIZED:
                            try {
                                InInitializedMessage initializedMessage = message.getData(InInitializedMessage.class);

                                // Server-preferred timeouts replace the defaults only when
                                // positive, and they take effect the next time the runnables are
                                // posted.
                                if (initializedMessage.preferredClientPingTimeout > 0) {
                                    gameplayWSPingTimeout = initializedMessage.preferredClientPingTimeout;
                                }

                                if (initializedMessage.preferredClientPongTimeout > 0) {
                                    gameplayWSPongTimeout = initializedMessage.preferredClientPongTimeout;
                                }

                                // A fresh access token is fetched before AUTH is sent. The socket
                                // is checked again because it may have been dropped and cleared in
                                // the meantime; if the refresh fails, the socket is closed with
                                // 4002.
                                application.briririaAuth.refreshAccessToken(OnTournamentDetailsActivity.this).setOnCompleteListener(new BriririaAccessTokenRefreshRequest.OnCompleteListener() {
                                    @Override
                                    public void onComplete(boolean success, String accessToken) {
                                        if (gameplayWS != null) {
                                            if (success) {
                                                gameplayWS.sendText(new Gson().toJson(
                                                        new OutMessage(
                                                                MethodTypes.AUTH,
                                                                new OnTournamentOutAuthMessage(
                                                                        accessToken,
                                                                        tournamentId,
                                                                        application.userDetails.getLanguagePreference()
                                                                )
                                                        )
                                                ));
                                            } else {
                                                gameplayWS.disconnect(4002);
                                            }
                                        }
                                    }
                                }).start();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        case MethodTypes.TOURNAMENT_QUESTION:
                            try {
                                // Parsing happens on the socket thread; swapping the overlay for
                                // the question and loading it run on the UI thread.
                                final InTournamentQuestionMessage msg = message.getData(InTournamentQuestionMessage.class);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        transitionRelativeLayout.setVisibility(View.GONE);
                                        tournamentTransitionCircularProgressBar.setVisibility(View.GONE);
                                        questionRelativeLayout.setVisibility(View.VISIBLE);

                                        loadQuestion(msg);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        case MethodTypes.TOURNAMENT_FINISHED:
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Marks the attempt finished before going back, so the
                                        // coming disconnect stays quiet; reloading the status
                                        // refreshes the attempt counts on the details page.
                                        tournamentFinished = true;
                                        Toast.makeText(
                                                OnTournamentDetailsActivity.this,
                                                "You have already played this attempt",
                                                Toast.LENGTH_LONG)
                                            .show();

                                        loadUserStatus();
                                        OnTournamentDetailsActivity.this.onBackPressed();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                    super.onConnectError(websocket, exception);
                    FirebaseUtils.nonFatal(exception);
                    // Retries after 7000 ms on the main thread; startGameplayWebSocket checks the
                    // overlay and activity state again before reconnecting.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            gameplayWS = null;
                            startGameplayWebSocket();
                        }
                    }, 7000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            preventScreenOverlay(false);
                        }
                    });
                }

                @Override
                public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                    super.onPongFrame(websocket, frame);

                    // A pong answers the keepalive ping, so the pending close is cancelled and a
                    // new idle period starts.
                    handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                    handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                    handler.postDelayed(
                            gameplayWSPingTimeoutRunnable,
                            gameplayWSPingTimeout
                    );
                }

                @Override
                public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                    super.onPingFrame(websocket, frame);

                    // Server pings also count as traffic and restart the idle period.
                    handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                    handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                    handler.postDelayed(
                            gameplayWSPingTimeoutRunnable,
                            gameplayWSPingTimeout
                    );
                }
            });

            gameplayWS.connectAsynchronously();
        } catch (IOException ignored) {
        }
    }

    /**
     * Removes one layer per call. From the questions it redraws the page, reloads status and
     * leaderboard, and hides the questions; from the transition overlay it stops a running
     * animated count and hides the overlay; from the details page it finishes. Socket handlers and
     * failure paths call this too, so what it does depends on which layer is showing.
     */
    @Override
    public void onBackPressed() {
        if (questionRelativeLayout.getVisibility() == View.VISIBLE) {
            conformPage();
            loadUserStatus();
            loadLeaderboard();

            questionView.pauseMediaPlayer();

            questionRelativeLayout.setVisibility(View.GONE);
        } else if (transitionRelativeLayout.getVisibility() == View.VISIBLE) {
            if (animatedCountdownView.timer != null) {
                animatedCountdownView.stopCountDown();
                animatedCountdownView.setVisibility(View.GONE);
            }

            // Hiding the overlay also makes startGameplayWebSocket refuse any pending reconnect or
            // post-download start.
            transitionRelativeLayout.setVisibility(View.GONE);
            tournamentTransitionCircularProgressBar.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Cancels the phase timer and closes any open socket with code 4000.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (gameplayWS != null) {
            gameplayWS.disconnect(4000);
        }
    }

    /**
     * Shows one question from a server message. The view gets the question, the assets zip named
     * in the same "<id>.zip" pattern the download uses, and the question count, and it reports a
     * chosen option to submitResponse. A 10,100 ms countdown starts in white and calls
     * skipQuestion if it runs out; the factor shows as, for example, "3x".
     */
    private void loadQuestion(InTournamentQuestionMessage msg) {
        questionIndex = msg.index;

        questionView.loadQuestion(
                QuestionBaseObject.getQuestionObject(msg),
                String.format("%s.zip", tournamentId.toString()),
                tournament.getNumQuestionsPerAttempt(),
                false,
                null,
                new QuestionView.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int selectedIndex) {
                        submitResponse(selectedIndex);
                    }
                }
        );

        int factor = msg.factor;

        tournamentQuestionsCountdownView.start(10100L);
        DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                .setTimeTextColor(getResources().getColor(R.color.white))
                .setSuffixTextColor(getResources().getColor(R.color.white))
                .build();
        tournamentQuestionsCountdownView.dynamicShow(dynamicConfig);
        tournamentQuestionsCountdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                skipQuestion();
            }
        });

        factorTextView.setText(String.format("%sx", String.valueOf(factor)));
        // Uses the wall clock, not BriririaClock, because only the difference matters for the
        // response time sent with the answer.
        lastReadTime = System.currentTimeMillis();
    }

    /**
     * Sends the chosen option with skip set to false, the ms since the question was shown and the
     * view's error code. On the last question (index 9 of 10, since index + 1 equals the count) it
     * marks the attempt finished, logs it and shows the thank-you dialog. Then, even without a
     * socket, it removes the timeout listener so skipQuestion cannot send a second answer, and
     * recolours the timer.
     */
    private void submitResponse(int selectedIndex) {
        questionView.stopMediaPlayer();
        if (gameplayWS != null) {
            questionErrorCode = questionView.questionErrorCode;
            gameplayWS.sendText(new Gson().toJson(
                    new OutMessage(
                            MethodTypes.TOURNAMENT_ANSWER,
                            new OutAnswerMessage(
                                    questionIndex,
                                    selectedIndex,
                                    false,
                                    (System.currentTimeMillis() - lastReadTime),
                                    questionErrorCode
                            )
                    )
            ));

            if (questionIndex + 1 == tournament.getNumQuestionsPerAttempt()) {
                tournamentFinished = true;
                logFinishTournamentEvent();
                thankUserAndReturn();
            }
        }
        tournamentQuestionsCountdownView.setOnCountdownEndListener(null);
        DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                .setTimeTextColor(getResources().getColor(R.color.live_timer_color_change))
                .setSuffixTextColor(getResources().getColor(R.color.live_timer_color_change))
                .build();
        tournamentQuestionsCountdownView.dynamicShow(dynamicConfig);
    }

    /**
     * Timeout path: hides the options, stops media and clears the end listener before sending. The
     * answer carries 1 as the selection with the skip flag true, and applies the same
     * last-question check as submitResponse.
     */
    private void skipQuestion() {
        questionView.hideOptions();
        questionView.stopMediaPlayer();
        tournamentQuestionsCountdownView.setOnCountdownEndListener(null);
        if (gameplayWS != null) {
            questionErrorCode = questionView.questionErrorCode;
            gameplayWS.sendText(new Gson().toJson(
                    new OutMessage(
                            MethodTypes.TOURNAMENT_ANSWER,
                            new OutAnswerMessage(
                                    questionIndex,
                                    1,
                                    true,
                                    (System.currentTimeMillis() - lastReadTime),
                                    questionErrorCode
                            )
                    )
            ));

            if (questionIndex + 1 == tournament.getNumQuestionsPerAttempt()) {
                tournamentFinished = true;
                logFinishTournamentEvent();
                thankUserAndReturn();
            }
        }
    }

    /**
     * Uses the same free, gold or bonus split as the win and registration events.
     */
    private void logFinishTournamentEvent() {
        if (tournament.getEntryFee() == 0) {
            new BranchEvent("FREE_ON_TOURNAMENT_FINISHED").logEvent(this);
        } else if (tournament.isGold()) {
            new BranchEvent("PAID_ON_TOURNAMENT_FINISHED").logEvent(this);
        } else {
            new BranchEvent("BONUS_ON_TOURNAMENT_FINISHED").logEvent(this);
        }
    }

    /**
     * Non-cancelable confirmation after the last answer. OK calls onBackPressed, which from the
     * question layer redraws the page and reloads the status; if show throws, it backs out
     * straight away.
     */
    private void thankUserAndReturn() {
        CustomDialog dialog = new CustomDialog(OnTournamentDetailsActivity.this, CustomDialog.SUCCESS_TYPE)
            .setContentText(getResources().getString(R.string.on_tournament_thank_user))
            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog sDialog) {
                    sDialog.dismiss();
                    onBackPressed();
                }
            });

        dialog.setCancelable(false);
        try {
            dialog.show();
        } catch (Exception ignored) {
            onBackPressed();
        }
    }

    /**
     * If the animated count is still running when the screen stops, it is halted and the whole
     * overlay collapsed. Returning then shows the details page, and the socket is never opened for
     * that start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (animatedCountdownView.timer != null) {
            animatedCountdownView.stopCountDown();
            animatedCountdownView.setVisibility(View.GONE);
            tournamentTransitionCircularProgressBar.setVisibility(View.GONE);
            transitionRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the base context through LocaleHelper so resources follow the app's chosen language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * For registered users the badge shows attempts left; for others it shows the tournament's
     * allowance with the attempts-allowed label; false hides it. Above 20 it shows "20+" at 14sp,
     * 10 to 20 at 16sp, and under 10 at 22sp. Example: a maximum of 5 with 2 used shows "3" at
     * 22sp with the plural label.
     */
    public void showAttemptCount(boolean showAttempt) {
        if (showAttempt && userStatus.isRegistered()) {
            attemptLayout.setVisibility(View.VISIBLE);
            int attemptsLeft = (tournament.getMaxAttemptsPerParticipant() - userStatus.getAttemptsCount());
            if (attemptsLeft > 20) {
                attemptCountTextView.setText("20+");
                attemptCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else if(attemptsLeft >= 10) {
                attemptCountTextView.setText(String.valueOf(attemptsLeft));
                attemptCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                attemptCountTextView.setText(String.valueOf(attemptsLeft));
                attemptCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }
            // The singular label is used when one or fewer attempts are left.
            attemptCountLabelTextView.setText(attemptsLeft > 1 ? getResources().getString(R.string.attempts_left) : getResources().getString(R.string.attempt_left));
        } else if(showAttempt){
            if (tournament.getMaxAttemptsPerParticipant() > 20) {
                attemptCountTextView.setText("20+");
                attemptCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else if(tournament.getMaxAttemptsPerParticipant() >= 10) {
                attemptCountTextView.setText(String.valueOf(tournament.getMaxAttemptsPerParticipant()));
                attemptCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                attemptCountTextView.setText(String.valueOf(tournament.getMaxAttemptsPerParticipant()));
                attemptCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }
            attemptCountLabelTextView.setText(getResources().getString(R.string.attempts_allowed));
        } else {
            attemptLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the assets zip under the name "<otid>.zip" and opens the socket when it is done;
     * on error only the in-progress flag is cleared.
     */
    public void downloadTournamentAssetsAndStart() {
        if (assetsDownloadInProgress) {
            return;
        }

        assetsDownloadInProgress = true;

        new AssetsDownloadManager(
                this,
                String.format("%s.zip", tournament.getOtid().toString()),
                tournament.getAssetsUrl(),
                new AssetsDownloadManager.DownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(File result) {
                        assetsDownloadInProgress = false;
                        startGameplayWebSocket();
                    }

                    @Override
                    public void onDownloadError(String errorMessage) {
                        assetsDownloadInProgress = false;
                    }
                }
        );
    }

    /**
     * Sets or clears FLAG_SECURE on the window; any exception is reported to FirebaseUtils and not
     * rethrown.
     */
    public void preventScreenOverlay(boolean prevent) {
        try {
            if (prevent) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            FirebaseUtils.nonFatal(e);
        }
    }

    /**
     * Two fixed tabs: prizes at position 0 and the leaderboard at position 1.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        final int numTabs = 2;

        private ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates new fragments; any position other than 1 yields a prize fragment.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new PrizeDistributionFragment();

                case 1:
                    return TournamentLeaderBoardFragment.newInstance(tournamentId);
            }

            return new PrizeDistributionFragment();
        }

        /**
         * FragmentPagerAdapter's instantiateItem returns a fragment already held by the manager
         * (for example after recreation) and calls getItem only when none exists. That is why the
         * activity's fragment fields are captured here and not in getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 1) {
                tournamentLeaderBoardFragment = (TournamentLeaderBoardFragment) super.instantiateItem(container, position);
                return tournamentLeaderBoardFragment;
            } else {
                prizeDistributionFragment = (PrizeDistributionFragment) super.instantiateItem(container, position);
                return prizeDistributionFragment;
            }
        }

        @Override
        public int getCount() {
            return numTabs;
        }
    }

    /**
     * Chooses between hidden, the secured notice and the buy banner. It is hidden when the
     * tournament is missing or not insurance-eligible. Before results: registered users see
     * secured only if both their registration and their account are insured, and otherwise it is
     * hidden; unregistered insured users see secured; everyone else sees the buy banner. After
     * results: secured for registered, insured and applicable users; hidden for other insured
     * users; the banner otherwise.
     */
    private void updateInsuranceLayout() {
        if (tournament == null || !(tournament.isInsuranceApplicable()) || userStatus == null) {
            insuranceLayout.setVisibility(View.GONE);
            return;
        }

        if (!tournament.isResultProcessed()) {
            if (userStatus.isRegistered()) {
                if (!userStatus.isInsuranceApplicable() || !application.userDetails.isInsured()) {
                    insuranceLayout.setVisibility(View.GONE);
                    return;
                } 
                updateTournamentSecured();
            } else if (application.userDetails.isInsured()) {
                updateTournamentSecured();
            } else {
                String buyNow = getResources().getString(R.string.insurance_buy_now);
                SpannableString spannableContent = new SpannableString(buyNow);
                spannableContent.setSpan(new UnderlineSpan(), 0, buyNow.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                buyNowTextView.setText(spannableContent);

                // The banner uses the cached Globals.insurancePacks when present and fetches them
                // otherwise.
                bannerBuyInsurance.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (Globals.insurancePacks.size() > 0) {
                            showInsuranceDialog(OnTournamentDetailsActivity.this);
                        } else {
                            getInsurancePacks();
                        }
                    }
                });

                tournamentSecuredLayout.setVisibility(View.GONE);
                bannerBuyInsurance.setVisibility(View.VISIBLE);
            }
        } else {
            if (userStatus.isRegistered() && userStatus.isInsuranceApplicable() && application.userDetails.isInsured()) {
                updateTournamentSecured();
            } else if (application.userDetails.isInsured()) {
                insuranceLayout.setVisibility(View.GONE);
                return;
            } else {
                String buyNow = getResources().getString(R.string.insurance_buy_now);
                SpannableString spannableContent = new SpannableString(buyNow);
                spannableContent.setSpan(new UnderlineSpan(), 0, buyNow.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                buyNowTextView.setText(spannableContent);

                bannerBuyInsurance.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (Globals.insurancePacks.size() > 0) {
                            showInsuranceDialog(OnTournamentDetailsActivity.this);
                        } else {
                            getInsurancePacks();
                        }
                    }
                });

                tournamentSecuredLayout.setVisibility(View.GONE);
                bannerBuyInsurance.setVisibility(View.VISIBLE);
            }
        }

        // Hiding branches return early, so only shown states reach this point, and the slide-in
        // plays only when the layout goes from hidden to visible, not on every refresh.
        if(insuranceLayout.getVisibility() == View.GONE) {
            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            insuranceLayout.setVisibility(View.VISIBLE);
            insuranceLayout.clearAnimation();
            insuranceLayout.setAnimation(slideIn);
            insuranceLayout.animate();
        }
    }

    /**
     * After results, the secured-tournament phrase inside the ended message is coloured; indexOf
     * locates it. Before results, a plain secured message is shown. In both cases the banner is
     * swapped for the secured layout.
     */
    private void updateTournamentSecured() {
        if (tournament.isResultProcessed()) {
            String text = getResources().getString(R.string.insurance_game_secured_ended);
            String subString = getResources().getString(R.string.insurance_secured_tournament);

            int indexOfStringToBeChanged = text.indexOf(subString);
            SpannableString spannedText = new SpannableString(text);

            spannedText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.active_tournament_card_button)), indexOfStringToBeChanged, indexOfStringToBeChanged + subString.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            tournamentInsuranceTextView.setText(spannedText);
        } else {
            tournamentInsuranceTextView.setText(getResources().getString(R.string.insurance_game_secured));
        }
        tournamentSecuredLayout.setVisibility(View.VISIBLE);
        bannerBuyInsurance.setVisibility(View.GONE);
    }

    /**
     * Fetches packs under a loading dialog, caches them in Globals.insurancePacks and opens the
     * buy dialog. An empty or unsuccessful list gives the no-insurance toast.
     */
    public void getInsurancePacks() {
        showDialog(getResources().getString(R.string.loading));
        String url = String.format(ApiEndpoints.getListInsurancePacksUrl(), application.userDetails.getLanguagePreference());
        application.briririaAuth.makeRequest(
                this,
                BriririaAuthenticatedRequest.HTTP_GET,
                url,
                null
        )
        .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                cancelDialog();
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(OnTournamentDetailsActivity.this);
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        InsuranceResponse apiResponse = new Gson().fromJson(response.response,InsuranceResponse.class);
                        if (apiResponse.isSuccess() && apiResponse.hasInsurancePacks()) {
                            Globals.insurancePacks = apiResponse.getData();
                            showInsuranceDialog(OnTournamentDetailsActivity.this);
                        } else{
                            Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.no_insurance_available), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        })
        .start();
    }

    /**
     * Opens the pack dialog with the cached packs, the current wallet balance and the
     * remote-config info URL; a buy tap goes to purchaseInsurancePack.
     */
    public void showInsuranceDialog(Context context){
        if (context != null) {
            new BuyInsuranceDialog(context)
                    .setInsurancePacks(Globals.insurancePacks)
                    .setWalletBalance(application.userDetails.getWalletCoins())
                    .setCallback(new BuyInsuranceDialog.Callback() {
                        @Override
                        public void onInsuranceBuyClick(InsuranceResponse.InsurancePack pack) {
                            purchaseInsurancePack(pack);
                        }
                    })
                    .setInsuranceInfoUrl(application.remoteConfig.insuranceInfoUrl)
                    .show();
       }
    }

    /**
     * If the wallet cannot cover the pack, opens the wallet screen to top up the difference and
     * passes the pack as JSON; for example, a 500-coin pack with 320 in the wallet asks for 180.
     * Otherwise it posts the purchase with an empty JSON object as the body, adds the bought units
     * to the cached user on success and refreshes the banner.
     */
    public void purchaseInsurancePack(InsuranceResponse.InsurancePack pack) {
        if (pack.getAmount() > application.userDetails.getWalletCoins()) {
            int topUpCoins = pack.getAmount() - application.userDetails.getWalletCoins();
            String revenueTypeText = String.format(getResources().getString(R.string.insurance_safety_pack_item), Functions.CoinsToRupeeString(pack.getAmount()));
            Intent payment_intent = new Intent(this, UserCoinsActivity.class);
            payment_intent.putExtra("topUpAndPurchase", topUpCoins);
            payment_intent.putExtra("paymentInfo", revenueTypeText);
            payment_intent.putExtra("selectedInsurancePack", new Gson().toJson(pack));
            startActivity(payment_intent);
            return;
        }

        showDialog(getResources().getString(R.string.processing));

        String url = String.format(ApiEndpoints.getPurchaseInsurancePackUrl(), application.userDetails.getLanguagePreference(), pack.getCode());

        application.briririaAuth.makeRequest(
                OnTournamentDetailsActivity.this,
                BriririaAuthenticatedRequest.HTTP_POST,
                url,
                new Object()
        ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(OnTournamentDetailsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                InsurancePurchaseResponse apiResponse = new Gson().fromJson(response.response, InsurancePurchaseResponse.class);
                                if (apiResponse.isSuccess()) {
                                    application.userDetails.incrementInsuranceUnits(apiResponse.getData().totalUnits);
                                    updateInsuranceLayout();
                                    new CustomDialog(OnTournamentDetailsActivity.this, CustomDialog.CUSTOM_IMAGE_TYPE)
                                            .setTitle(getResources().getString(R.string.success))
                                            .setContentText(String.format(getResources().getString(R.string.insurance_bought_successfully), apiResponse.getData().getTotalUnits()))
                                            .setConfirmButton(
                                                    getResources().getString(R.string.play), new CustomDialog.Callback() {
                                                        @Override
                                                        public void onClick(CustomDialog sDialog) {
                                                            sDialog.dismiss();
                                                        }
                                                    })
                                            .setDialogImage(getResources().getDrawable(R.drawable.insurance_active))
                                            .show();

                                } else if (apiResponse.getError() != null && !apiResponse.getError().isEmpty()) {
                                    Toast.makeText(OnTournamentDetailsActivity.this, apiResponse.getError(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .start();
    }

    /**
     * Draws the banner from cached state at once. Then, for eligible tournaments whose results are
     * not processed, it asks the server whether the user is insured, stores the unit count (0 when
     * not insured) and redraws.
     */
    private void checkForInsurance() {
        updateInsuranceLayout();
        if(!tournament.isInsuranceApplicable() || tournament.isResultProcessed()) return;
        application.briririaAuth.makeRequest(
                this,
                BriririaAuthenticatedRequest.HTTP_GET,
                ApiEndpoints.getHasInsuranceUrl(),
                null
        ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(OnTournamentDetailsActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                CheckInsuranceResponse apiResponse = new Gson().fromJson(response.response, CheckInsuranceResponse.class);
                                if (apiResponse.isSuccess()) {
                                    if (apiResponse.getData().isInsured()) {
                                        application.userDetails.setAvailableInsuranceUnits(apiResponse.data.getInsuranceUnits());
                                    } else {
                                        application.userDetails.setAvailableInsuranceUnits(0);
                                    }
                                    updateInsuranceLayout(); 
                                }
                            } catch (Exception e) {
                                Toast.makeText(OnTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .start();
    }
}
