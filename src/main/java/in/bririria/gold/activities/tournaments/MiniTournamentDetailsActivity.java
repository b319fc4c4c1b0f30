/*
 * Shows one mini tournament's details screen and moves it through the tournament's timeline.
 * loadTournament fetches the tournament, then the user's status, the leaderboard and insurance
 * state. conformPage compares the synced clock with the start and end times to choose the
 * countdowns, the main button, the sockets and the asset downloads for the current moment. Timers,
 * socket callbacks and clock-skew broadcasts all feed back into conformPage, and its start helpers
 * check a null field or flag so that repeated passes do not stack work. Registered users get a
 * gameplay socket that delivers questions, which loadQuestion shows and submitResponse or
 * skipQuestion answer; unregistered users get a realtime socket that only pushes registration
 * counts.
 */
package in.bririria.gold.activities.tournaments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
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
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournament;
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
import in.bririria.gold.data.models.webSocket.InTournamentInfoMessage;
import in.bririria.gold.data.models.webSocket.InTournamentQuestionMessage;
import in.bririria.gold.data.models.webSocket.MethodTypes;
import in.bririria.gold.data.models.webSocket.MiniTournamentOutAuthMessage;
import in.bririria.gold.data.models.webSocket.OutAnswerMessage;
import in.bririria.gold.data.models.webSocket.OutMessage;
import in.bririria.gold.dialogs.BuyInsuranceDialog;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.dialogs.InfoDialog;
import in.bririria.gold.dialogs.RateShareDialog;
import in.bririria.gold.dialogs.TournamentDemoDialog;
import in.bririria.gold.dialogs.TournamentRankCalculationDialog;
import in.bririria.gold.dialogs.TournamentRegistrationAmountDialog;
import in.bririria.gold.dialogs.TournamentRegistrationCodeDialog;
import in.bririria.gold.fragments.PrizeDistributionFragment;
import in.bririria.gold.fragments.TournamentLeaderBoardFragment;
import in.bririria.gold.receivers.AlarmReceiver;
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
import java.util.TimerTask;

/**
 * Most state lives in package-private fields that are shared by the UI thread, Timer threads and
 * WebSocket callback threads. Work that touches views is posted back through runOnUiThread or the
 * main-looper handler.
 */
public class MiniTournamentDetailsActivity extends BaseTournamentActivity {
    /**
     * Progress dialog opened by showDialog and closed by cancelDialog. Only the most recent one is
     * referenced, so cancelDialog dismisses only the last dialog that was opened.
     */
    CustomDialog dialog;
    TextView tagsTextView, nameTextView, feeTextView, numRegistrationsTextView, potSizeTextView, genericButtonTextView, factorTextView;
    TextView tournamentStartTextView, tournamentStartInfoTextView, feeFooterTextView, numRegistrationsFooterTextView, potSizeFooterTextView;
    TextView timeTextView, monthTextView, amPmTextView, dateTextView;
    ImageView mediaTagImageView, categoryImageView;
    BorderedLayout genericButton;
    /**
     * Each timer is created on demand, and null means nothing is scheduled. onPause cancels all
     * three and nulls them, so the conformPage pass that runs in onResume can schedule them again.
     */
    Timer leaderBoardSyncTimer, assetsDownloadTimer, threeMinuteTimer;
    BriririaApplication application;
    MiniTournament tournament;
    RelativeLayout mainRelativeLayout, tournamentStartRelativeLayout, questionRelativeLayout, transitionRelativeLayout, backButton;
    LinearLayout timerRelativeLayout;
    CoordinatorLayout snackBarCoordinatorLayout;
    FrameLayout insuranceLayout, demoCallOutLayout;
    LinearLayout demoButtonLinearLayout, infoButtonLinearLayout, tournamentOptionsLayout, tournamentSecuredLayout;
    BorderedLayout bannerBuyInsurance;
    ImageView demoIconImageView;
    TextView demoTextView;
    TextView tournamentInsuranceTextView, buyNowTextView;

    /**
     * Working copy of the leaderboard. It is refilled from the shared cache or the server, ranked
     * in place by sortLeaderBoard, and handed to the leaderboard fragment by conformPage.
     */
    private ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardList;
    /**
     * Set once the rank calculation dialog has been built. showRankDialog refuses to build another
     * while it is non-null.
     */
    private TournamentRankCalculationDialog rankDialog;
    /**
     * Both fragment references are captured in ViewPagerAdapter.instantiateItem. showDetails and
     * conformPage use them, so they must be set before tournament data arrives.
     */
    private TournamentLeaderBoardFragment tournamentLeaderBoardFragment;
    private PrizeDistributionFragment prizeDistributionFragment;
    TournamentLeaderBoardAdapter leaderBoardAdapter;
    /**
     * Starts as an empty response so conformPage can run before the server status arrives.
     * loadUserStatus replaces it with the cached object or a fetched one, and sortLeaderBoard
     * writes the user's rank into it.
     */
    UserStatusResponse userStatus = new UserStatusResponse();
    /**
     * Per-instance one-shot guards. The snack bar and the post-tournament dialog appear at most
     * once while this activity lives, and assetsDownloadInProgress stops a second download from
     * starting while one runs.
     */
    boolean snackBarShown = false, postTournamentDialogShown = false, assetsDownloadInProgress = false;
    /**
     * Read from the "tournamentId" intent extra, or 0 when the extra is missing. It keys every
     * Globals cache used here and every endpoint URL.
     */
    Long tournamentId;
    AnimatedCountdownView animatedCountdownView;
    /**
     * Filled by registerTournamentListener from the clicked view's tag. It is sent in the
     * registration request body, and stays empty for tournaments without a code.
     */
    String registrationCode = "";

    /**
     * Null means no socket. The disconnect and connect-error handlers null the field after a delay
     * so the next conformPage pass can open a fresh socket.
     */
    WebSocket realtimeWS, gameplayWS;
    /**
     * Heartbeat pair. The ping runnable sends a ping and arms the disconnect runnable, while any
     * incoming text, ping or pong frame cancels both and re-arms the ping. The socket is therefore
     * closed only when a ping gets no frame back within the pong timeout.
     */
    Runnable realtimeWSPingTimeoutRunnable, realtimeWSDisconnectTimeoutRunnable;
    Runnable gameplayWSPingTimeoutRunnable, gameplayWSDisconnectTimeoutRunnable;
    /**
     * Bound to the main looper, so heartbeat and reconnect runnables posted from socket threads
     * run on the UI thread.
     */
    Handler handler;
    /**
     * Timeouts in milliseconds: 20 s of silence before a ping, then 10 s waiting for any frame. A
     * positive value from the server's INITIALIZED message replaces either one.
     */
    int realtimeWSPingTimeout = 20000, realtimeWSPongTimeout = 10000;
    int gameplayWSPingTimeout = 20000, gameplayWSPongTimeout = 10000;

    CountdownView tournamentDetailsCountdownView1, tournamentDetailsCountdownView2, tournamentQuestionsCountdownView;
    CountdownView tournamentTransitionCountdownView;
    ProgressBar tournamentDetailsCircularProgressBar, tournamentTransitionCircularProgressBar;
    ViewPager pager;


    /**
     * These values are only compared in setGenericButton to choose the button colours: 7002 uses
     * the expired-card colours, 7001 the promo colours, and any other value the relive-card
     * colours.
     */
    int STATE_BEFORE_AFTER = 7000;
    int STATE_TOURNAMENT_END = 7001;
    int STATE_TOURNAMENT_INBETWEEN = 7002;

    /**
     * Index of the question on screen, as sent by the server. Answers are tagged with it, and
     * index + 1 equal to the question count marks the last question.
     */
    Integer questionIndex = 0;
    /**
     * Copied from the QuestionView just before each answer is sent, so the answer carries the
     * view's error state for that question.
     */
    Integer questionErrorCode = -1;
    /**
     * Wall-clock milliseconds when the current question was shown. Each answer reports the time
     * elapsed since then.
     */
    long lastReadTime;
    /**
     * Computed at load by isTournamentFinished and set by setTournamentFinished. It switches
     * conformPage's in-progress branches between connecting to gameplay and showing the finished
     * state.
     */
    boolean tournamentFinished = false;
    QuestionView questionView;

    /**
     * Opens the relive lobby for this tournament. The type is "relive_deferred" while a deferred
     * tournament's results are unprocessed, and "relive" otherwise.
     */
    View.OnClickListener gotoReliveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MiniTournamentDetailsActivity.this, DemoReliveLobbyActivity.class).putExtra("tournamentType", tournament.isDeferred() && !tournament.isResultProcessed() ? "relive_deferred" : "relive").putExtra("tournamentId", tournamentId).putExtra("tournamentAssetsUrl", tournament.getAssetsUrl()).putExtra("tournamentDisclaimer", tournament.getDisclaimer());
            startActivity(intent);
        }
    };

    /**
     * Checks the registration code if the tournament has one, then chooses how the fee can be
     * paid. Every path ends in a direct registration, an error dialog, or a
     * TournamentRegistrationAmountDialog listing the payment options.
     */
    public View.OnClickListener registerTournamentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared on every click so a code from an earlier attempt is never reused.
            registrationCode = "";
            if (!tournament.getRegistrationCode().isEmpty()) {
                // The entered code arrives as the view's tag
                try {
                    // Before a code is entered the tag is normally null, so toString throws. The
                    // catch leaves the code empty, which opens the code dialog below.
                    registrationCode = v.getTag().toString();
                } catch (Exception ignored) {
                }
                if (registrationCode.isEmpty()) {
                    // Missing code: the entry dialog is shown and registration stops here.
                    new TournamentRegistrationCodeDialog(MiniTournamentDetailsActivity.this).show();
                    return;
                }
                // The entered code must equal the tournament's code exactly, including case.
                if (!registrationCode.equals(tournament.getRegistrationCode())) {
                    Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.tournament_wrong_code), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Labels left empty mean "option not offered". The final check opens the amount dialog
            // only when at least one label or the ticket text was filled.
            int entryFee = tournament.getEntryFee();
            int winningsAmount = 0;
            String moneyLabel = "", moneyAmount = "", winningsLabel = "", winningsAmountText = "", ticketText = "";
            // Free entry registers at once. Every label stays empty, so no amount dialog follows.
            if (entryFee == 0) {
                registerUserInTournament(false);
            } else if (!tournament.isGold() && application.userDetails.getBonusCoins() >= entryFee) {
                // A non-gold tournament is paid only from bonus coins. For example, a fee of 50
                // with 80 bonus coins offers a single bonus-money option.
                moneyLabel = getResources().getString(R.string.bonus_money);
                moneyAmount = Functions.CoinsToRupeeString(tournament.getEntryFee());
            } else if (!tournament.isGold()) {
                // Non-gold tournament and too few bonus coins: the error dialog sends the user to
                // the referral screen.
                showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.tournament_detail_dialog_message_1), getResources().getString(R.string.tournament_btn_text_1), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                        startActivity(new Intent(MiniTournamentDetailsActivity.this, UserReferralActivity.class));
                    }
                });
            } else if (application.userDetails.getAddedCoins() + application.userDetails.getActualCoins() >= entryFee) {
                // Added coins are spent first, the rest comes from winnings
                int playMoneyAmount;
                // Example: fee 50 with 30 added coins and 40 actual coins gives 30 play money and
                // 20 from winnings. With 60 added coins it gives 50 play money and 0 from
                // winnings.
                if (application.userDetails.getAddedCoins() >= entryFee) {
                    playMoneyAmount = entryFee;
                } else {
                    playMoneyAmount = application.userDetails.getAddedCoins();
                    winningsAmount = entryFee - application.userDetails.getAddedCoins();
                }
                moneyLabel = getResources().getString(R.string.play_money);
                moneyAmount = Functions.CoinsToRupeeString(playMoneyAmount);
                winningsLabel = getResources().getString(R.string.winnings);
                winningsAmountText = Functions.CoinsToRupeeString(winningsAmount);
                // The ticket is offered next to money only if the user has at least one ticket and
                // the tournament accepts tickets.
                ticketText = application.userDetails.getTickets() > 0 && tournament.isTicketsAllowed() ? "1" : "";
            } else if (application.userDetails.getTickets() > 0 && tournament.isTicketsAllowed()) {
                // Not enough coins, but a usable ticket: only the ticket option is shown.
                ticketText = "1";
            } else {
                // No coins and no ticket: the error dialog opens the coins screen with its payment
                // dialog requested.
                showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.tournament_detail_dialog_message_2), getResources().getString(R.string.tournament_btn_text_2), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                        startActivity(new Intent(MiniTournamentDetailsActivity.this, UserCoinsActivity.class).putExtra("showPaymentDialog", true));
                    }
                });
            }

            // The money option registers without a ticket and the ticket option registers with
            // one. Both dismiss the dialog first.
            if (!moneyLabel.isEmpty() || !winningsLabel.isEmpty() || !ticketText.isEmpty()) {
                new TournamentRegistrationAmountDialog(MiniTournamentDetailsActivity.this)
                        .setTexts(moneyLabel, moneyAmount, winningsLabel, winningsAmountText, ticketText)
                        .setDisclaimer(tournament.getDisclaimer())
                        .selectMoneyListener(new TournamentRegistrationAmountDialog.SelectMoneyListener() {
                            @Override
                            public void onClick(TournamentRegistrationAmountDialog dialog) {
                                dialog.dismiss();
                                registerUserInTournament(false);
                            }
                        })
                        .selectTicketListener(new TournamentRegistrationAmountDialog.SelectTicketListener() {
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mini_tournament_details);

        // The cast works because the Application class in use is BriririaApplication. Its
        // userDetails, briririaAuth and remoteConfig are read all over this screen.
        application = (BriririaApplication) getApplicationContext();
        tournamentId = getIntent().getLongExtra("tournamentId", 0L);
        questionRelativeLayout = findViewById(R.id.questionRelativeLayout);
        transitionRelativeLayout = findViewById(R.id.transitionRelativeLayout);

        // Handler on the main looper. Socket callbacks arrive on background threads, and posting
        // through this handler moves heartbeat and reconnect work onto the UI thread.
        handler = new Handler(getMainLooper());

        // Gameplay heartbeat. With the default timeouts, 20 s without any frame sends a ping, and
        // 10 s more without a reply closes the socket with code 4003. Its onDisconnected handler
        // then schedules a reconnect.
        gameplayWSPingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                gameplayWS.sendPing();
                handler.postDelayed(gameplayWSDisconnectTimeoutRunnable, gameplayWSPongTimeout);
            }
        };

        // Runs only if no text, ping or pong frame cancelled it after the last ping.
        gameplayWSDisconnectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                gameplayWS.disconnect(4003);
            }
        };

        // Realtime heartbeat, built the same way as the gameplay one but with its own timeouts and
        // socket.
        realtimeWSPingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                realtimeWS.sendPing();
                handler.postDelayed(realtimeWSDisconnectTimeoutRunnable, realtimeWSPongTimeout);
            }
        };

        // Closing with 4003 goes through realtimeWS's onDisconnected, which clears the field after
        // 7 s and lets conformPage decide whether to reopen it.
        realtimeWSDisconnectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                realtimeWS.disconnect(4003);
            }
        };

        // Without user details the app is restarted, because nearly every method here reads
        // application.userDetails.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }

        // Views Initializing programmatically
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
        tournamentStartRelativeLayout = findViewById(R.id.tournamentStartRelativeLayout);
        tournamentDetailsCountdownView2 = findViewById(R.id.tournamentDetailsCountdownView2);
        tournamentDetailsCircularProgressBar = findViewById(R.id.tournamentDetailsCircularProgressBar);
        tournamentStartTextView = findViewById(R.id.tournamentStartTextView);
        mainRelativeLayout = findViewById(R.id.mainRelativeLayout);
        categoryImageView = findViewById(R.id.categoryImageView);
        demoButtonLinearLayout = findViewById(R.id.demoButton);
        infoButtonLinearLayout = findViewById(R.id.infoButton);
        tournamentOptionsLayout = findViewById(R.id.tournamentOptionsLayout);
        demoCallOutLayout = findViewById(R.id.demoCallOut);
        demoIconImageView = findViewById(R.id.demoIcon);
        demoTextView = findViewById(R.id.demoTextView);
        // The options row stays hidden until showDemoInfoTags finds a demo or a rules list to
        // offer.
        tournamentOptionsLayout.setVisibility(View.GONE);
        snackBarCoordinatorLayout = findViewById(R.id.snack_bar_coordinatorLayout);
        insuranceLayout = findViewById(R.id.insuranceLayout);
        tournamentSecuredLayout = findViewById(R.id.tournamentSecuredLayout);
        bannerBuyInsurance = findViewById(R.id.bannerBuyInsurance);
        buyNowTextView = findViewById(R.id.buyNowTextView);
        tournamentInsuranceTextView = findViewById(R.id.tournamentInsuranceTextView);

        //onClick Listeners
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tab Adapter Implementation
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Tab 0 is the prize distribution and tab 1 the leaderboard, matching
        // ViewPagerAdapter.getItem.
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);

        // The tab listener below casts each tab's custom view to BorderedLayout, so the root of
        // tab_layout must be a BorderedLayout. Tab 0 starts in the selected colours and tab 1
        // starts transparent.
        View view = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
        TextView text = view.findViewById(R.id.title);
        text.setText(getResources().getString(R.string.prize_distribution));
        BorderedLayout borderedLayout = view.findViewById(R.id.button_tab);
        borderedLayout.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button));
        Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(view);

        view = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
        text = view.findViewById(R.id.title);
        text.setText(getResources().getString(R.string.scores_n_ranks));
        borderedLayout = view.findViewById(R.id.button_tab);
        borderedLayout.setLayoutColors(getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent));
        Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(view);

        // Recolours tabs as they change: a selected or reselected tab gets the button and shadow
        // colours, and an unselected tab goes fully transparent.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    BorderedLayout tabButton = (BorderedLayout) customView;
                    tabButton.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_shadow));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    BorderedLayout tabButton = (BorderedLayout) customView;
                    tabButton.setLayoutColors(getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    BorderedLayout tabButton = (BorderedLayout) customView;
                    tabButton.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_shadow));
                }
            }
        });

        Objects.requireNonNull(tabLayout.getTabAt(0)).select();

        // Multiplying the spinner's drawable by white tints it white while it runs beside the main
        // button.
        tournamentDetailsCircularProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        leaderBoardList = new ArrayList<>();
        // The adapter is built over leaderBoardList, and conformPage passes both to the
        // leaderboard fragment.
        leaderBoardAdapter = new TournamentLeaderBoardAdapter(leaderBoardList, this);

        questionView = findViewById(R.id.questionView);
        tournamentQuestionsCountdownView = findViewById(R.id.countdownView);
        factorTextView = findViewById(R.id.factorTextView);

        animatedCountdownView = findViewById(R.id.zCountDown);
        animatedCountdownView.setTimerColor(getResources().getColor(R.color.white));

        tournamentTransitionCircularProgressBar = findViewById(R.id.tournamentTransitionCircularProgressBar);
        tournamentTransitionCircularProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Sorts by score, highest first, then gives competition ranks where ties share a rank and the
     * next rank skips. Scores 90, 80, 80, 70 get ranks 1, 2, 2, 4. The current user's rank is also
     * copied into userStatus.
     */
    private void sortLeaderBoard() {
        Collections.sort(leaderBoardList, new Comparator<TournamentLeaderboardResponse.LeaderboardEntry>() {
            public int compare(TournamentLeaderboardResponse.LeaderboardEntry e1, TournamentLeaderboardResponse.LeaderboardEntry e2) {
                return e2.score.compareTo(e1.score);
            }
        });

        // lastRankCount counts entries sharing the current score, so the next new score jumps by
        // that count. After two 80s, count is 2 and 70 gets 2 + 2 = 4.
        int lastRank = 0, lastRankCount = 1, lastScore = -1;
        for (TournamentLeaderboardResponse.LeaderboardEntry entry : leaderBoardList) {
            if (entry.score != lastScore) {
                lastRank = lastRank + lastRankCount;
                lastScore = entry.score;
                lastRankCount = 1;
                entry.rank = lastRank;
            } else {
                lastRankCount++;
                entry.rank = lastRank;
            }

            // The rank found here feeds logTournamentWin's rank check and the leaderboard display.
            if (entry.uid.equals(application.userDetails.getUid())) {
                userStatus.setRank(entry.rank);
            }
        }
    }

    private void hideCountdownView() {
        timerRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * When this countdown reaches zero, conformPage runs again and moves the screen into the next
     * time window.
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
     * Chooses the countdown fields by time left: more than a day shows days and hours, between one
     * hour and one day shows hours and minutes, and under an hour shows minutes and seconds. For
     * example, 5,400,000 ms (90 minutes) shows hours and minutes.
     */
    public void configureCountDown(CountdownView countdownView, long timeLeft) {
        if (timeLeft > 86400000L) {
            countdownView.customTimeShow(true, true, false, false, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder().setSuffixDay("d").setSuffixHour("h").setShowDay(true).setShowHour(true).build();
            countdownView.dynamicShow(dynamicConfig);
        } else if (timeLeft < 86400000L && timeLeft > 3600000) {
            countdownView.customTimeShow(false, true, true, false, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder().setSuffixHour("h").setSuffixMinute("m").setShowHour(true).setShowMinute(true).build();
            countdownView.dynamicShow(dynamicConfig);
        } else if (timeLeft < 3600000) {
            countdownView.customTimeShow(false, false, true, true, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder().setSuffixMinute("m").setSuffixSecond("s").setShowMinute(true).setShowSecond(true).build();
            countdownView.dynamicShow(dynamicConfig);
        }
    }

    /**
     * Fills the header from the tournament: fee or "free", registrations, pot, name and start
     * date. It also picks the prize table and publishes the registration count through Globals.
     * Both conformPage and socket TOURNAMENT_INFO messages call it.
     */
    private void showDetails(Integer potSize) {
        String entryFee = (tournament.getEntryFee() > 0 ? Functions.CoinsToRupeeString(tournament.getEntryFee()) : getResources().getString(R.string.free));
        int start = 0;
        String numRegistrations = String.valueOf(tournament.getNumRegistrations());
        // A negative maximum means no participant limit, so only the count is shown. Otherwise the
        // text reads like "45/100", with "/100" drawn at half size starting at the end of the
        // count.
        if (tournament.getMaxParticipants() < 0) {
            numRegistrationsTextView.setText(numRegistrations);
        } else {
            start = numRegistrations.length();
            numRegistrations += "/" + String.valueOf(tournament.getMaxParticipants());
            SpannableString spanText = new SpannableString(numRegistrations);
            spanText.setSpan(new RelativeSizeSpan(0.50f), start, numRegistrations.length(), 0);
            spanText.setSpan(new RelativeSizeSpan(1f), 0, start, 0);
            numRegistrationsTextView.setText(spanText);
        }

        String potSizeString = Functions.CoinsToRupeeString(potSize);
        feeTextView.setText(entryFee);
        potSizeTextView.setText(potSizeString);
        nameTextView.setText(tournament.getName());
        // The date pieces come from the offset start time, the same value the countdown windows in
        // conformPage use.
        String time = Functions.getDateTime(tournament.getStartTimeWithOffset());
        String month = Functions.getDateMonth(tournament.getStartTimeWithOffset());
        String date = Functions.getDateDay(tournament.getStartTimeWithOffset());
        String amPm = Functions.getDateAmPm(tournament.getStartTimeWithOffset());
        timeTextView.setText(time);
        monthTextView.setText(month);
        dateTextView.setText(date);
        amPmTextView.setText(amPm);
        if (!tournament.isDynamicPrizeDistribution()) {
            prizeDistributionFragment.updatePrizeDistribution(tournament.getPrizeDistribution(), potSize);
        } else {
            // Dynamic prizes pick the table of the highest tier that the registration count has
            // reached. Tiers 10, 50 and 100 with 60 registrations pick 50. Below every tier no
            // table is applied.
            Integer[] prizeTiers = tournament.getPrizeDistributions().keySet().toArray(new Integer[0]);
            Arrays.sort(prizeTiers, Collections.reverseOrder());
            for (Integer prizeTier : prizeTiers) {
                if (tournament.getNumRegistrations() >= prizeTier) {
                    prizeDistributionFragment.updatePrizeDistribution(tournament.getPrizeDistributions().get(prizeTier), potSize);
                    break;
                }
            }
        }
        // The id and count are written into a shared Globals holder, so they stay readable outside
        // this activity.
        Globals.updateRegistrationsMiniTournament.id = tournament.getMtid();
        Globals.updateRegistrationsMiniTournament.numRegistrations = tournament.getNumRegistrations();
    }

    /**
     * Shows the demo and rules buttons and the tags line only when the tournament offers them.
     * Each button's visibility and click handler are set here.
     */
    public void showDemoInfoTags() {
        if (tournament.isDemoAvailable()) {
            tournamentOptionsLayout.setVisibility(View.VISIBLE);
            demoButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The demo runs in DemoReliveLobbyActivity as type "demo" with the tournament
                    // topic and an empty assets URL, so no tournament asset pack is passed.
                    new TournamentDemoDialog(MiniTournamentDetailsActivity.this)
                            .setTitleText(tournament.getName())
                            .setConfirmButton(getResources().getString(R.string.play), new TournamentDemoDialog.Callback() {
                                @Override
                                public void onClick(TournamentDemoDialog dialog) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MiniTournamentDetailsActivity.this, DemoReliveLobbyActivity.class).putExtra("tournamentType", "demo").putExtra("tournamentTopic", tournament.getTopic()).putExtra("tournamentAssetsUrl", "");
                                    startActivity(intent);
                                }
                            }).show();
                }
            });
            // New users get a highlighted demo button, plus a callout that appears after 1 s and
            // hides 7 s later.
            if (application.userDetails.isNewUser()) {
                demoButtonLinearLayout.setBackground(getResources().getDrawable(R.drawable.bg_demo_highlight));
                demoIconImageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                demoTextView.setTextColor(getResources().getColor(R.color.white));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (demoCallOutLayout != null) {
                            demoCallOutLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (demoCallOutLayout != null) {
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

        // The rules button appears only if the tournament has an info list, which the InfoDialog
        // shows.
        if (tournament.getInfo().size() > 0) {
            tournamentOptionsLayout.setVisibility(View.VISIBLE);
            infoButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InfoDialog(MiniTournamentDetailsActivity.this)
                            .setTitle(getResources().getString(R.string.rules))
                            .setInfoList(tournament.getInfo())
                            .show();
                }
            });
        } else {
            infoButtonLinearLayout.setVisibility(View.GONE);
        }

        if (tournament.getTags().size() > 0) {
            tagsTextView.setVisibility(View.VISIBLE);
            tagsTextView.setText(Functions.getTagsText(this, tournament.getTags(), 2, 2, getResources().getColor(R.color.tags_bg)), TextView.BufferType.SPANNABLE);
            // The media icon needs both tags and an assets URL, because it sits inside the tags
            // branch.
            if (!tournament.getAssetsUrl().isEmpty()) {
                mediaTagImageView.setVisibility(View.VISIBLE);
            }
        } else {
            tagsTextView.setVisibility(View.GONE);
        }
    }


    /**
     * Sets the main button's upper-cased text, click handler, spinner and colours. A null listener
     * makes taps do nothing, which is how "registered", "connecting" and "finished" become inert.
     */
    private void setGenericButton(String text, View.OnClickListener clickListener, boolean showProgressBar, int state) {
        genericButtonTextView.setText(text.toUpperCase());
        genericButton.setOnClickListener(clickListener);
        if (showProgressBar)
            tournamentDetailsCircularProgressBar.setVisibility(View.VISIBLE);
        else
            tournamentDetailsCircularProgressBar.setVisibility(View.GONE);

        if (state == STATE_TOURNAMENT_INBETWEEN) {
            genericButton.setLayoutColors(getResources().getColor(R.color.expired_tournament_card_button), getResources().getColor(R.color.expired_tournament_card_border), getResources().getColor(R.color.expired_tournament_card_shadow));
        } else if (state == STATE_TOURNAMENT_END) {
            genericButton.setLayoutColors(getResources().getColor(R.color.promo_banner_color_button), getResources().getColor(R.color.promo_banner_color_border), getResources().getColor(R.color.promo_banner_color_shadow));
        } else {
            genericButton.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_border), getResources().getColor(R.color.relive_tournament_card_shadow));
        }
    }

    /**
     * Shows the start panel and starts its second countdown. conformPage passes 0 once start time
     * has passed.
     */
    private void showTournamentStartRelativeLayout(long timeLeft) {
        tournamentStartRelativeLayout.setVisibility(View.VISIBLE);
        tournamentDetailsCountdownView2.start(timeLeft);
    }

    private void hideTournamentStartRelativeLayout() {
        tournamentStartRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Places the screen in one time window and sets the button, countdowns, sockets, timers and
     * downloads for it. It runs again from countdown ends, timers, socket events, clock-skew
     * broadcasts, loads and registration. Any exception shows a loading error and backs out.
     */
    private void conformPage() {
        try {
            // BriririaClock gives the current time on the same clock as the tournament's times.
            // scheduleNotification converts back to device time only for the alarm.
            long currentTimeStamp = BriririaClock.getCurrentTimestamp();
            long startTimeStamp = tournament.getStartTimeWithOffset();
            long endTimeStamp = tournament.getEndTime();
            long timeLeft;
            showDetails(tournament.getPotSize());
            // Registered windows relative to the offset start S: up to S−180 s counts down, S−180
            // s to S−40 s opens gameplay and schedules the asset download, and S−40 s to S
            // downloads at once. The first 3 s after the start time, the span up to the end, and
            // after the end follow.
            if (userStatus.isRegistered()) {
                // In case user is already registered
                if (currentTimeStamp <= startTimeStamp - minutesToMilliSeconds(3)) {  // More than 3 minutes before start
                    // Arms the reminder alarm. scheduleNotification skips it when the reminder
                    // time has already passed.
                    scheduleNotification();
                    timeLeft = startTimeStamp - currentTimeStamp;
                    showCountdownView(timeLeft);
                    // Wakes conformPage 168,000 ms (2.8 min) before start, inside the next window.
                    // For example, 600,000 ms left fires after 432,000 ms, and that pass opens the
                    // gameplay socket. This window guarantees at least 180,000 ms left, so the
                    // delay is at least 12,000 ms.
                    startThreeMinuteTimer(timeLeft - minutesToMilliSeconds(2.8));
                    setGenericButton(getResources().getString(R.string.tournament_already_registered), null, false, STATE_TOURNAMENT_INBETWEEN);

                } else if (currentTimeStamp > startTimeStamp - minutesToMilliSeconds(3) && currentTimeStamp < (startTimeStamp - 40 * 1000)) {// tstart - current < 3 minutes
                    scheduleNotification();
                    timeLeft = startTimeStamp - currentTimeStamp;
                    showCountdownView(timeLeft);

                    showTournamentStartRelativeLayout(timeLeft);
                    setGenericButton(getResources().getString(R.string.tournament_already_registered), null, false, STATE_TOURNAMENT_INBETWEEN);
                    // Opening gameplay closes any realtime socket first, inside
                    // startGameplayWebSocket.
                    startGameplayWebSocket();


                    // Schedules another conformPage pass 30 s before start, which lands in the
                    // last-40-s window and calls downloadTournamentAssets. For example, 100 s left
                    // fires after 70 s. The delay is at least 10 s because this window has more
                    // than 40 s left.
                    startAssetsDownloadTimer(timeLeft - 30 * 1000); // 30 seconds
                } else if (currentTimeStamp >= startTimeStamp - 40 * 1000 && currentTimeStamp < startTimeStamp) {  // < 40 seconds
                    timeLeft = startTimeStamp - currentTimeStamp;
                    showCountdownView(timeLeft);
                    showTournamentStartRelativeLayout(timeLeft);
                    setGenericButton(getResources().getString(R.string.tournament_already_registered), null, false, STATE_TOURNAMENT_INBETWEEN);
                    startGameplayWebSocket();

                    // Less than 40 s remain, so the download starts now. The in-progress flag
                    // prevents a duplicate run.
                    downloadTournamentAssets();

                } else if (currentTimeStamp >= startTimeStamp && currentTimeStamp < (tournament.getStartTime() + minutesToMilliSeconds(0.05))) { // 3 seconds
                    // During the first 3,000 ms after the start time
                    // (minutesToMilliSeconds(0.05)), an unfinished tournament shows "connecting"
                    // with a spinner and keeps the gameplay socket open. A finished one shows the
                    // result state with a syncing leaderboard.
                    if (!tournamentFinished) {
                        showTournamentStartRelativeLayout(0);
                        tournamentStartInfoTextView.setVisibility(View.VISIBLE);
                        setGenericButton(getResources().getString(R.string.tournament_connecting), null, true, STATE_TOURNAMENT_INBETWEEN);
                        hideCountdownView();
                        startGameplayWebSocket();
                    } else {
                        hideTournamentStartRelativeLayout();
                        hideCountdownView();
                        setGenericButton(getResources().getString(R.string.tournament_finished), null, false, STATE_TOURNAMENT_END);
                        tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                        startLeaderBoardSyncTimer();

                    }
                } else if (currentTimeStamp >= (tournament.getStartTime() + minutesToMilliSeconds(0.05)) && currentTimeStamp < endTimeStamp) { // current > st+3 && current < et 
                    // The start panel and countdown are hidden for the rest of the match. The
                    // leaderboard keeps syncing every 10 s whether or not this device finished.
                    hideTournamentStartRelativeLayout();
                    hideCountdownView();
                    if (!tournamentFinished) {
                        setGenericButton(getResources().getString(R.string.tournament_connecting), null, true, STATE_TOURNAMENT_INBETWEEN);
                        startGameplayWebSocket();
                    } else
                        setGenericButton(getResources().getString(R.string.tournament_finished), null, false, STATE_TOURNAMENT_END);
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    startLeaderBoardSyncTimer();
                } else { // after tournament
                    // After the end, new users see an inert "expired" button and everyone else
                    // gets relive and the snack bar. The win dialog and win logging are each
                    // limited to one appearance by their own flags or stored preferences.
                    hideCountdownView();
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    if (application.userDetails.isNewUser()) {
                        setGenericButton(getResources().getString(R.string.tournament_expired), null, false, STATE_BEFORE_AFTER);
                    } else {
                        setGenericButton(getResources().getString(R.string.tournament_relive_tournament), gotoReliveListener, false, STATE_BEFORE_AFTER);
                        showSnackBar();
                    }
                    showPostTournamentDialog();
                    logTournamentWin();
                }
            } else {
                //In case user is not already registered
                if (currentTimeStamp <= startTimeStamp - minutesToMilliSeconds(3)) {  // More than 3 minutes before start of tournament
                    // Unregistered users get the same windows as registered ones, but with the
                    // register button and, near start, the realtime socket that only updates
                    // counts.
                    showCountdownView(startTimeStamp - currentTimeStamp);
                    setGenericButton(getResources().getString(R.string.tournament_register), registerTournamentListener, false, STATE_BEFORE_AFTER);

                } else if (currentTimeStamp > startTimeStamp - minutesToMilliSeconds(3) && currentTimeStamp < (startTimeStamp - 40 * 1000)) {// tstart - current < 3 minutes
                    timeLeft = startTimeStamp - currentTimeStamp;
                    showCountdownView(timeLeft);

                    setGenericButton(getResources().getString(R.string.tournament_register), registerTournamentListener, false, STATE_BEFORE_AFTER);
                    // The realtime socket keeps counts and pot live while registration is still
                    // open in the final minutes.
                    startRealtimeWebSocket();

                    startAssetsDownloadTimer(timeLeft - 30 * 1000); // 30 seconds
                } else if (currentTimeStamp >= startTimeStamp - 40 * 1000 && currentTimeStamp <= startTimeStamp) {  // < 40 seconds
                    // This window includes the start instant itself, while the registered branch
                    // switches to in-progress exactly at start.
                    showCountdownView(startTimeStamp - currentTimeStamp);
                    setGenericButton(getResources().getString(R.string.tournament_register), registerTournamentListener, false, STATE_BEFORE_AFTER);
                    startRealtimeWebSocket();

                    downloadTournamentAssets();
                } else if (currentTimeStamp > startTimeStamp && currentTimeStamp <= endTimeStamp) { // st < current <= et
                    // Registration is closed once the tournament has started, so only the
                    // leaderboard and an inert "expired" button remain.
                    hideCountdownView();
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    setGenericButton(getResources().getString(R.string.tournament_expired), null, false, STATE_TOURNAMENT_END);
                } else { // after tournament
                    hideCountdownView();
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    if (application.userDetails.isNewUser()) {
                        setGenericButton(getResources().getString(R.string.tournament_expired), null, false, STATE_BEFORE_AFTER);
                    } else {
                        setGenericButton(getResources().getString(R.string.tournament_relive_tournament), gotoReliveListener, false, STATE_BEFORE_AFTER);
                        showSnackBar();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the branches above lands here. onBackPressed then finishes the
            // activity unless the question or transition layer is showing.
            Toast.makeText(this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
            FirebaseUtils.nonFatal(e);
            onBackPressed();
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, so conformPage is posted to the UI thread.
     */
    private class ConformPageTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            conformPage();
                        }
                    });
        }
    }

    /**
     * One-shot pass before start. The null check keeps a single pending task, and the destroyed
     * check avoids scheduling after teardown.
     */
    private void startThreeMinuteTimer(long milliSeconds) {
        if (threeMinuteTimer == null && !isDestroyed()) {
            threeMinuteTimer = new Timer();
            threeMinuteTimer.schedule(new ConformPageTask(), milliSeconds);
        }
    }

    /**
     * Polls the leaderboard at once and then every 10,000 ms. Deferred tournaments never poll, and
     * a non-null timer means polling is already set up.
     */
    private void startLeaderBoardSyncTimer() {
        if (leaderBoardSyncTimer == null && !tournament.isDeferred() && !isDestroyed()) {
            leaderBoardSyncTimer = new Timer();
            leaderBoardSyncTimer.scheduleAtFixedRate(new LeaderboardSyncTask(), 0, 10000);
        }
    }

    /**
     * Stops itself once the clock passes the end time. The field stays non-null afterwards, so no
     * new sync timer starts until onPause clears it.
     */
    private class LeaderboardSyncTask extends TimerTask {
        @Override
        public void run() {
            if (BriririaClock.getCurrentTimestamp() < tournament.getEndTime()) {
                loadLeaderboard();
            } else {
                leaderBoardSyncTimer.purge();
                leaderBoardSyncTimer.cancel();
            }
        }
    }

    /**
     * Offers share and rate once per activity instance, and only when the user won real coins and
     * has not yet shared this tournament. The shared flag is stored per tournament under
     * "isShared_<mtid>", and the rate button appears only while "askForRating" is still true.
     */
    private void showPostTournamentDialog() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean askForRating = sharedPref.getBoolean("askForRating", true);
        boolean isShared = sharedPref.getBoolean("isShared_" + tournament.getMtid().toString(), false);
        if (postTournamentDialogShown) {
            return;
        }

        if (userStatus.getWinnings().getActualCoins() > 0 && !isShared) {
            RateShareDialog rateShareDialog = new RateShareDialog(this)
                    .setShareRateText(getResources().getString(R.string.rate_n_share_dialog_header_1), getResources().getString(R.string.rate_n_share_dialog_header_2), Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins()))
                    .setShareButton(getResources().getString(R.string.rate_n_share_btn_2), new RateShareDialog.Callback() {
                        @Override
                        public void onClick(RateShareDialog dialog) {
                            dialog.dismiss();
                            // The share image is built from render_share_layout with the avatar
                            // loaded through Glide. On success or failure setShareLayout still
                            // runs, without the avatar in the failure case.
                            final View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.render_share_layout, null);
                            showDialog(getResources().getString(R.string.loading));
                            Glide.with(MiniTournamentDetailsActivity.this).asBitmap()
                                    .load(application.userDetails.getAvatarUrl())
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            cancelDialog();
                                            setShareLayout(layout, Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins()), resource);

                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            cancelDialog();
                                            setShareLayout(layout, Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins()), null);
                                        }
                                    });

                            // The shared flag is written when the share button is tapped, not when
                            // sharing completes.
                            SharedPreferences.Editor edit = sharedPref.edit();
                            edit.putBoolean("isShared_" + tournament.getMtid().toString(), true);
                            edit.commit();
                        }
                    });
            if (askForRating) {
                rateShareDialog.setRateButton(getResources().getString(R.string.rate_n_share_btn_1), new RateShareDialog.Callback() {
                    @Override
                    public void onClick(RateShareDialog dialog) {
                        dialog.dismiss();
                        Functions.goToPlayStore(MiniTournamentDetailsActivity.this);
                        // After one tap on rate, "askForRating" is false and later dialogs show
                        // only the share button.
                        SharedPreferences.Editor edit = sharedPref.edit();
                        edit.putBoolean("askForRating", false);
                        edit.commit();
                    }
                });
            }
            rateShareDialog.show();
            postTournamentDialogShown = true;
        }
    }

    /**
     * Renders the share layout off screen into a bitmap, writes it as a JPEG in the cache, and
     * opens a share chooser with the image and referral text. Each share overwrites the same
     * shareImage.jpg.
     */
    void setShareLayout(View layout, String amount, Bitmap resource) {
        if (resource != null) {
            ImageView profileImageView = layout.findViewById(R.id.profileImageView);
            profileImageView.setImageBitmap(resource);
        }
        TextView amountTextView = layout.findViewById(R.id.amountTextView);
        amountTextView.setText(amount);
        TextView codeTextView = layout.findViewById(R.id.codeTextView);
        codeTextView.setText("Use my referral code " + application.userDetails.getReferralCode() + " to get started");
        // measure(0, 0) uses UNSPECIFIED specs, so the layout reports its natural size. That size
        // sets the bitmap dimensions and the final layout pass before drawing.
        layout.layout(0, 0, 0, 0);
        layout.measure(0, 0);
        Bitmap shareBitmap = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shareBitmap);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        layout.draw(canvas);
        try {
            File folder = new File(getCacheDir(), "images");
            folder.mkdirs();
            File file = new File(folder + "/" + "shareImage.jpg");
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 100 into cache/images. mkdirs creates the folder on first use.
            shareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            File newFile = new File(getCacheDir(), "images");
            // FileProvider.getUriForFile needs this authority to match a provider declared in the
            // app manifest whose paths cover cache/images.
            Uri contentUri = FileProvider.getUriForFile(this, "in.bririria.gold.fileprovider", new File(newFile, "shareImage.jpg"));
            if (contentUri != null) {
                String refLink = application.remoteConfig.briririaGoldReferralLink;
                String refText = application.remoteConfig.referralText;
                String refTextHeader = application.remoteConfig.referralTextHeader;
                String refCode = application.userDetails.getReferralCode();
                // The remote text's placeholders are filled in, so "Join at %link with %code" gets
                // the referral link and the user's code.
                refText = refText.replace("%link", refLink).replace("%code", refCode);
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                share.putExtra(Intent.EXTRA_TEXT, refText);
                share.putExtra(Intent.EXTRA_SUBJECT,
                        refTextHeader);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setType("*/*");
                startActivity(Intent.createChooser(share, "Choose an app"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a win event at most once per tournament on this device, using a
     * "logTournamentWin_<mtid>" preference. It waits for a non-zero rank and processed results,
     * then marks the preference even when no coins were won.
     */
    private void logTournamentWin() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean runOnce = sharedPref.getBoolean("logTournamentWin_" + tournament.getMtid(), true);
        if (userStatus.getRank() == null || userStatus.getRank() == 0 || !tournament.isResultProcessed() || !runOnce)
            return;
        // The event name depends on the kind of tournament: free when the fee is 0, paid when
        // gold, and bonus otherwise.
        if (userStatus.getWinnings().getActualCoins() > 0) {
            if (tournament.getEntryFee() == 0) {
                BranchEvent branchEvent = new BranchEvent("FREE_TOURNAMENT_WON");
                branchEvent.logEvent(this);
            } else if (tournament.isGold()) {
                BranchEvent branchEvent = new BranchEvent("PAID_TOURNAMENT_WON");
                branchEvent.logEvent(this);
            } else {
                BranchEvent branchEvent = new BranchEvent("BONUS_TOURNAMENT_WON");
                branchEvent.logEvent(this);
            }
        }
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean("logTournamentWin_" + tournament.getMtid(), false);
        edit.commit();
    }

    /**
     * Shown once per activity instance. When the snack bar is dismissed, its coordinator is
     * hidden.
     */
    private void showSnackBar() {
        if (!snackBarShown) {
            Snackbar snackbar = Snackbar.make(snackBarCoordinatorLayout, getResources().getString(R.string.tournament_snack_bar), Snackbar.LENGTH_LONG);
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    snackBarCoordinatorLayout.setVisibility(View.GONE);
                }
            });
            View view = snackbar.getView();
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.promo_banner_color_shadow));
            TextView snackbarText = view.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.WHITE);
            snackbarText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            snackbarText.setTypeface(ResourcesCompat.getFont(this, R.font.volterounded_bold));
            snackbar.show();
            snackBarShown = true;
        }
    }

    /**
     * Checks capacity and the user profile, then posts the registration with the code and ticket
     * choice. On success it updates local state, the shared caches and balances, and re-runs
     * conformPage.
     */
    private void registerUserInTournament(boolean withTicket) {
        // A negative maximum means unlimited. With a maximum of 100 and 100 registrations the
        // tournament counts as full and an error is shown.
        if (tournament.getMaxParticipants() >= 0 && tournament.getNumRegistrations() >= tournament.getMaxParticipants()) {
            showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.tournament_detail_dialog_message_3), getResources().getString(R.string.ok), new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    dialog.dismiss();
                }
            });
            return;
        }

        // Username and phone are both required. Each missing combination gets its own message, and
        // all of them lead to the profile screen.
        if (application.userDetails.getUsername() == null && application.userDetails.getPhone() == null) {
            showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.tournament_detail_dialog_message_4), getResources().getString(R.string.tournament_btn_text_3), new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    dialog.dismiss();
                    startActivity(new Intent(MiniTournamentDetailsActivity.this, UserProfileActivity.class));
                }
            });
            return;
        } else if (application.userDetails.getUsername() == null) {
            showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.tournament_detail_dialog_message_5), getResources().getString(R.string.tournament_btn_text_4), new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    dialog.dismiss();
                    startActivity(new Intent(MiniTournamentDetailsActivity.this, UserProfileActivity.class));
                }
            });
            return;
        } else if (application.userDetails.getPhone() == null) {
            showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.tournament_detail_dialog_message_6), getResources().getString(R.string.tournament_btn_text_5), new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    dialog.dismiss();
                    startActivity(new Intent(MiniTournamentDetailsActivity.this, UserProfileActivity.class));
                }
            });
            return;
        }

        showDialog(getResources().getString(R.string.tournament_dialog_registering));
        String url = String.format(ApiEndpoints.getMiniTournamentRegistrationUrl(), application.userDetails.getLanguagePreference(), tournamentId.toString());
        // The body carries the entered code, which is empty when no code is required, and whether
        // a ticket is used.
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, url, new TournamentRegistrationRequest(registrationCode, withTicket)).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                cancelDialog();
                // A sign-in-required response restarts the app, like every authenticated call in
                // this activity.
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(MiniTournamentDetailsActivity.this);
                    return;
                }
                if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        TournamentRegistrationResponse tournamentRegistrationResponse = new Gson().fromJson(response.response, TournamentRegistrationResponse.class);
                        if (tournamentRegistrationResponse.isSuccess()) {
                            scheduleNotification();
                            BranchEvent bEvent;

                            if (tournament.getEntryFee() == 0) {
                                bEvent = new BranchEvent("FREE_TOURNAMENT_REGISTRATION");
                                bEvent.logEvent(MiniTournamentDetailsActivity.this);
                            } else if (tournament.isGold()) {
                                // Gold registrations are logged as a Branch SPEND_CREDITS event
                                // with revenue of fee/10. For example, a fee of 250 logs 25.0.
                                bEvent = new BranchEvent(BRANCH_STANDARD_EVENT.SPEND_CREDITS);
                                bEvent.setCurrency(CurrencyType.INR)
                                        .setDescription("Customer paid for gold tournament")
                                        .setRevenue((double) tournament.getEntryFee() / 10)
                                        .addCustomDataProperty("payment_type", "gold_tournament")
                                        .logEvent(MiniTournamentDetailsActivity.this);
                            } else {
                                bEvent = new BranchEvent("BONUS_TOURNAMENT_REGISTRATION");
                                bEvent.logEvent(MiniTournamentDetailsActivity.this);
                            }

                            // The server's registration count is used when present. Otherwise the
                            // local count stays as it was.
                            if (tournamentRegistrationResponse.getNumRegistrations() != null)
                                tournament.setNumRegistrations(tournamentRegistrationResponse.getNumRegistrations());
                            // The registered flag is set both locally and in the shared cache, so
                            // a later loadUserStatus served from cache still sees the
                            // registration.
                            userStatus.setRegistered(true);
                            if (!Globals.userStatusCache.containsKey(tournamentId)) {
                                Globals.userStatusCache.put(tournamentId, new Globals.UserStatusCache());
                            }
                            Globals.userStatusCache.get(tournamentId).userStatus.setRegistered(true);

                            // The tournament is added to the Globals lists the lobby reads for "my
                            // tournaments".
                            Globals.myMiniTournamentListForLobby.add(tournament);
                            Globals.myMiniTournamentsSet.add(tournamentId);
                            // Re-running conformPage with the registered flag switches the button,
                            // reminder and sockets to the registered branches.
                            conformPage();

                            userStatus.setInsuranceApplicable(tournamentRegistrationResponse.getInsuranceApplicable());
                            updateInsuranceLayout();
                            // The asset pack is fetched right away rather than waiting for the
                            // pre-start timers. It is skipped for an empty URL or a download
                            // already running.
                            downloadTournamentAssets();

                            // The server's deduction amounts are applied to the cached balances
                            // through the increment calls, so wallet figures update without a
                            // reload.
                            application.userDetails.setInactive(false);
                            application.userDetails.incrementAddedCoins(tournamentRegistrationResponse.getDeductions().getAddedCoins());
                            application.userDetails.incrementActualCoins(tournamentRegistrationResponse.getDeductions().getActualCoins());
                            application.userDetails.incrementBonusCoins(tournamentRegistrationResponse.getDeductions().getBonusCoins());
                            application.userDetails.incrementTickets(tournamentRegistrationResponse.getDeductions().getTickets());

                            CustomDialog customDialog = new CustomDialog(MiniTournamentDetailsActivity.this, CustomDialog.SUCCESS_TYPE)
                                    .setTitleText(getResources().getString(R.string.success))
                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                            customDialog.show();

                        } else {
                            // A "location" error is passed to onLocationRestricted with the
                            // server's state, or an empty string when the server sent none.
                            if (tournamentRegistrationResponse.errorType != null && tournamentRegistrationResponse.errorType.equals("location")) {
                                onLocationRestricted(tournamentRegistrationResponse.state != null ? tournamentRegistrationResponse.state : "");

                            } else {
                                showErrorDialog("", tournamentRegistrationResponse.getError(), getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                    @Override
                                    public void onClick(CustomDialog dialog) {
                                        dialog.cancel();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        showErrorDialog("", getResources().getString(R.string.error_occurred), getResources().getString(R.string.ok), new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.cancel();
                            }
                        });
                    }
                } else {
                    showErrorDialog("", getResources().getString(R.string.error_occurred), getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            dialog.cancel();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Async callbacks can arrive after the activity closes, so the dialog is skipped while
     * finishing or destroyed.
     */
    public void showErrorDialog(String title, String text, String buttonText, CustomDialog.Callback callback) {
        if (isFinishing() || isDestroyed()) return;
        new CustomDialog(this, CustomDialog.ERROR_TYPE)
                .setTitle(title)
                .setContentText(text)
                .setConfirmButton(buttonText, callback)
                .show();
    }

    /**
     * Converts by truncating to int: 3 gives 180,000, 2.8 gives 168,000 and 0.05 gives 3,000.
     */
    private int minutesToMilliSeconds(double minutes) {
        return (int) (minutes * 60 * 1000);
    }

    /**
     * Sets a wake-up alarm for 3 minutes before the offset start and skips it if that moment has
     * passed. The request code comes from the mtid hash with FLAG_UPDATE_CURRENT, so rescheduling
     * the same tournament updates one PendingIntent instead of adding another.
     */
    private void scheduleNotification() {
        long startTimeWithOffset = tournament.getStartTimeWithOffset();
        long triggerTime = startTimeWithOffset - 3 * 60 * 1000;
        if (triggerTime < BriririaClock.getCurrentTimestamp()) return;

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("mtid", tournament.getMtid().toString());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, tournament.getMtid().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // AlarmManager's RTC time is device time, so the server-based trigger is converted
            // with serverToLocalTimestamp.
            alarmManager.set(AlarmManager.RTC_WAKEUP, BriririaClock.serverToLocalTimestamp(triggerTime), pendingIntent);
        }
    }

    /**
     * Dismisses and forgets the progress dialog. If dismissal throws, the screen backs out.
     */
    @Override
    void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        } catch (Exception e) {
            onBackPressed();
        }
    }

    /**
     * Progress dialog that cannot be cancelled, so the user waits for the request's callback to
     * close it through cancelDialog.
     */
    @Override
    void showDialog(String message) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Stops skew broadcasts and cancels all three timers, nulling them so their start methods can
     * schedule again after resume. Question media is paused, while the sockets stay open until
     * onDestroy.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timestampSkewUpdateReceiver);

        if (leaderBoardSyncTimer != null) {
            leaderBoardSyncTimer.purge();
            leaderBoardSyncTimer.cancel();
            leaderBoardSyncTimer = null;
        }
        if (assetsDownloadTimer != null) {
            assetsDownloadTimer.purge();
            assetsDownloadTimer.cancel();
            assetsDownloadTimer = null;
        }
        if (threeMinuteTimer != null) {
            threeMinuteTimer.purge();
            threeMinuteTimer.cancel();
            threeMinuteTimer = null;
        }
        questionView.pauseMediaPlayer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The loading dialog is closed at once when the tournament is already loaded, and
        // otherwise by loadTournament's callback.
        showDialog(getResources().getString(R.string.loading));
        if (tournament != null) {
            cancelDialog();
            conformPage();
            updateInsuranceLayout();
        } else {
            loadTournament();
        }
        // Resyncs the clock and listens for "timestamp-skew-changed", so a corrected offset
        // re-runs conformPage with the new time windows.
        BriririaClock.sync(this, false);
        LocalBroadcastManager.getInstance(this).registerReceiver(timestampSkewUpdateReceiver, new IntentFilter("timestamp-skew-changed"));
        super.onResume();
    }

    /**
     * Ignores broadcasts that arrive before the tournament has loaded, because conformPage reads
     * it.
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
     * Serves the status from the shared cache unless a refresh is forced. Before start, any cached
     * entry is used, and after start only one stamped within 9 s is used.
     */
    private void loadUserStatus(boolean refresh) {
        if (!Globals.userStatusCache.containsKey(tournamentId)) {
            Globals.userStatusCache.put(tournamentId, new Globals.UserStatusCache());
        }
        // For example, before start a status cached an hour ago is reused. After start a 5 s old
        // entry is reused, while a 12 s old one is fetched again.
        if (!refresh && (((BriririaClock.getCurrentTimestamp() < tournament.getStartTime()) && Globals.userStatusCache.get(tournamentId).lastUpdatedOn > 0) || Globals.userStatusCache.get(tournamentId).lastUpdatedOn > BriririaClock.getCurrentTimestamp() - 9000)) {
            userStatus = Globals.userStatusCache.get(tournamentId).userStatus;
            conformPage();
            showRankDialog();
            updateInsuranceLayout();
        } else {
            // The stamp is set before the request is sent, so calls in the next 9 s read the cache
            // instead of sending another request. Every failure below resets it to 0 so the next
            // call fetches.
            Globals.userStatusCache.get(tournamentId).lastUpdatedOn = BriririaClock.getCurrentTimestamp();
            String url = String.format(ApiEndpoints.getMiniTournamentUserStatusUrl(), application.userDetails.getLanguagePreference(), tournamentId.toString());
            application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse response) {
                    if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                        Functions.restartApp(MiniTournamentDetailsActivity.this);
                        return;
                    }
                    if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                        try {
                            UserStatusResponse userStatusResponse = new Gson().fromJson(response.response, UserStatusResponse.class);
                            if (userStatusResponse.isSuccess()) {
                                // A "not registered" reply never overrides a local registered
                                // state, so a status requested before registration finished cannot
                                // undo it.
                                if (userStatus.isRegistered() && !userStatusResponse.isRegistered())
                                    return;
                                userStatus = userStatusResponse;
                                Globals.userStatusCache.get(tournamentId).lastUpdatedOn = BriririaClock.getCurrentTimestamp();
                                Globals.userStatusCache.get(tournamentId).userStatus = userStatus;
                                showRankDialog();
                                conformPage();
                                updateInsuranceLayout();
                            } else {
                                Globals.userStatusCache.get(tournamentId).lastUpdatedOn = 0;
                                Toast.makeText(MiniTournamentDetailsActivity.this, userStatusResponse.getError(), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Globals.userStatusCache.get(tournamentId).lastUpdatedOn = 0;
                        }
                    } else {
                        Globals.userStatusCache.get(tournamentId).lastUpdatedOn = 0;

                    }
                }
            }).start();
        }
    }

    /**
     * Fills the leaderboard from a cache younger than 9 s, or after the end from a cache saved
     * after the end time, or else from the server. Each path ranks the list and re-runs
     * conformPage.
     */
    private void loadLeaderboard() {
        if (!Globals.leaderboardCache.containsKey(tournamentId)) {
            Globals.leaderboardCache.put(tournamentId, new Globals.LeaderBoardCache());
        }

        // The entry exists here because of the put above. This reference stays valid for the
        // final-results branch.
        final Globals.LeaderBoardCache current = Globals.leaderboardCache.get(tournamentId);
        if (Globals.leaderboardCache.containsKey(tournamentId) && Globals.leaderboardCache.get(tournamentId).lastUpdatedOn >= (BriririaClock.getCurrentTimestamp() - 9000)) {
            // The cached paths can run on the sync Timer's thread, so list changes and UI updates
            // are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    leaderBoardList.clear();
                    leaderBoardList.addAll(Globals.leaderboardCache.get(tournamentId).leaderboard);
                    sortLeaderBoard();
                    conformPage();
                }
            });

        } else if (BriririaClock.getCurrentTimestamp() > tournament.getEndTime() && current.leaderboard.size() > 0 && current.lastUpdatedOn > tournament.getEndTime()) {
            // A leaderboard saved after the end time is final, so it is reused however old it is.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    leaderBoardList.clear();
                    leaderBoardList.addAll(current.leaderboard);
                    sortLeaderBoard();
                    conformPage();
                }
            });
        } else {
            // Stamped before the request, so ten-second sync ticks and other callers skip the
            // network while a fetch is in flight.
            Globals.leaderboardCache.get(tournamentId).lastUpdatedOn = BriririaClock.getCurrentTimestamp();

            String url = String.format(ApiEndpoints.getMiniTournamentLeaderboardUrl(), application.userDetails.getLanguagePreference(), tournamentId.toString());
            application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse response) {
                    if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                        Functions.restartApp(MiniTournamentDetailsActivity.this);
                        return;
                    }
                    if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                        try {
                            TournamentLeaderboardResponse tournamentLeaderboardResponse = new Gson().fromJson(response.response, TournamentLeaderboardResponse.class);
                            if (tournamentLeaderboardResponse.isSuccess()) {
                                Globals.leaderboardCache.get(tournamentId).lastUpdatedOn = BriririaClock.getCurrentTimestamp();
                                // The fresh list is stored in the shared cache and copied into the
                                // working list before ranking.
                                Globals.leaderboardCache.get(tournamentId).leaderboard = tournamentLeaderboardResponse.getLeaderboard();
                                leaderBoardList.clear();
                                leaderBoardList.addAll(tournamentLeaderboardResponse.getLeaderboard());
                                sortLeaderBoard();
                                conformPage();
                            } else {
                                Toast.makeText(MiniTournamentDetailsActivity.this, tournamentLeaderboardResponse.getError(), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Fetches the tournament and, on success, starts the chained loads: user status, leaderboard,
     * category icon, demo and info controls, the first conformPage, and the insurance check. Any
     * failure shows an error and backs out.
     */
    private void loadTournament() {
        String url = String.format(ApiEndpoints.getMiniTournamentDetailsUrl(), application.userDetails.getLanguagePreference(), String.valueOf(tournamentId));
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                cancelDialog();
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(MiniTournamentDetailsActivity.this);
                    return;
                }
                if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        MiniTournament tour = new Gson().fromJson(response.response, MiniTournament.class);
                        if (tour.isSuccess()) {
                            tournament = tour;
                            // Computed once at load. After that, only setTournamentFinished
                            // changes it.
                            tournamentFinished = isTournamentFinished();
                            // Uses the fragment references captured by
                            // ViewPagerAdapter.instantiateItem. Any exception in this block is
                            // turned into the loading error below.
                            prizeDistributionFragment.setMiniTournament(tournament);
                            tournamentLeaderBoardFragment.setTournament(tournament);
                            loadUserStatus(false);
                            loadLeaderboard();
                            loadCategoryIcon();
                            showDemoInfoTags();

                            conformPage();
                            checkForInsurance();
                        } else {
                            Toast.makeText(MiniTournamentDetailsActivity.this, tour.getError(), Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    } catch (Exception e) {
                        Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                } else {
                    Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
            }
        }).start();
    }


    /**
     * Loads the topic's icon, using category_icon both as placeholder and on error. Glide is bound
     * to the application context, so the request is not tied to this activity's lifecycle.
     */
    private void loadCategoryIcon() {
        if (tournament.getTopic() != null) {
            String url = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, tournament.getTopic().toString());
            RequestOptions options = new RequestOptions().placeholder(R.drawable.category_icon).error(R.drawable.category_icon);
            Glide.with(application).setDefaultRequestOptions(options).load(url).into(categoryImageView);
        }
    }


    /**
     * Back closes layers one at a time. Leaving the question layer redraws the page and forces
     * fresh status and leaderboard loads, and only the bare details page finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (questionRelativeLayout.getVisibility() == View.VISIBLE) {
            conformPage();
            loadUserStatus(true);
            loadLeaderboard();
            questionView.pauseMediaPlayer();
            questionRelativeLayout.setVisibility(View.GONE);
        } else if (transitionRelativeLayout.getVisibility() == View.VISIBLE)
            transitionRelativeLayout.setVisibility(View.GONE);
        else {
            finish();
        }
    }

    /**
     * Both sockets close with code 4000. Their disconnect handlers still post reconnect work to
     * the handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gameplayWS != null) {
            gameplayWS.disconnect(4000);
        }

        if (realtimeWS != null) {
            realtimeWS.disconnect(4000);
        }
    }


    /**
     * Opens the gameplay socket for registered users and closes any realtime socket first with
     * code 4001. The null check lets conformPage call it on every pass without opening a second
     * connection.
     */
    private void startGameplayWebSocket() {
        if (realtimeWS != null) {
            realtimeWS.disconnect(4001);
        }
        if (gameplayWS == null && !isDestroyed()) {
            try {
                // Connection timeout of 10,000 ms for the socket.
                gameplayWS = new WebSocketFactory().createSocket(ApiEndpoints.getMiniTournamentGameplayWebsocketUrl(), 10000);

                gameplayWS.addListener(new WebSocketAdapter() {
                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Questions set FLAG_SECURE, so it is cleared on every disconnect.
                                preventScreenOverlay(false);
                            }
                        });

                        // No reconnect when the server closes with 4004 or this client closes with
                        // 4007, the code thankUserAndReturn uses after the last answer.
                        if (closedByServer && serverCloseFrame.getCloseCode() == 4004) return;
                        if (!closedByServer && clientCloseFrame != null && clientCloseFrame.getCloseCode() == 4007) return;
                        // After 1 s the socket is dropped and the heartbeat cleared, and
                        // conformPage reopens one if the time window still calls for it. A drop in
                        // mid-question also shows a message and leaves the question layer.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gameplayWS = null;
                                handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                                handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                                conformPage();
                                if (questionRelativeLayout.getVisibility() == View.VISIBLE && !tournamentFinished) {
                                    Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.tournament_detail_message_1), Toast.LENGTH_LONG).show();
                                    onBackPressed();
                                }
                            }
                        }, 1000);
                    }

                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        super.onConnected(websocket, headers);
                        // The first ping is due one ping timeout after connecting, unless traffic
                        // arrives first.
                        handler.postDelayed(gameplayWSPingTimeoutRunnable, gameplayWSPingTimeout);
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception {
                        super.onTextMessage(websocket, text);
                        // Any text message proves the link is alive, so the heartbeat restarts.
                        handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                        handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                        handler.postDelayed(gameplayWSPingTimeoutRunnable, gameplayWSPingTimeout);
                        // Messages are dispatched on their method. Methods without a case here are
                        // ignored.
                        InMessage inMessage = new Gson().fromJson(text, InMessage.class);
                        switch (inMessage.method) {
                            // The server's preferred timeouts are taken when positive. The access
                            // token is then refreshed and sent in an AUTH message with the
                            // tournament id and language, and a failed refresh closes the socket
                            // with 4002.
                            case MethodTypes.INITIALIZED:   // Initialized
                                try {
                                    InInitializedMessage initializedMessage = inMessage.getData(InInitializedMessage.class);
                                    if (initializedMessage.preferredClientPingTimeout > 0) {
                                        gameplayWSPingTimeout = initializedMessage.preferredClientPingTimeout;
                                    }
                                    if (initializedMessage.preferredClientPongTimeout > 0) {
                                        gameplayWSPongTimeout = initializedMessage.preferredClientPongTimeout;
                                    }
                                    application.briririaAuth.refreshAccessToken(MiniTournamentDetailsActivity.this).setOnCompleteListener(new BriririaAccessTokenRefreshRequest.OnCompleteListener() {
                                        @Override
                                        public void onComplete(boolean success, String refreshedToken) {
                                            // The socket may have been dropped while the token
                                            // refreshed, so a null field skips the send.
                                            if (gameplayWS != null) {
                                                if (success) {
                                                    gameplayWS.sendText(new Gson().toJson(new OutMessage(MethodTypes.AUTH, new MiniTournamentOutAuthMessage(refreshedToken, tournamentId, application.userDetails.getLanguagePreference()))));
                                                } else {
                                                    gameplayWS.disconnect(4002);
                                                }
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    // JSON error
                                    e.printStackTrace();
                                }
                                break;
                            // Registration count updates change the pot, so details and the prize
                            // table are redrawn on the UI thread.
                            case MethodTypes.TOURNAMENT_INFO:   // In-tournament info
                                try {
                                    final InTournamentInfoMessage tournamentInfoMessage = inMessage.getData(InTournamentInfoMessage.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tournament.setNumRegistrations(tournamentInfoMessage.numRegistrations);
                                            int potSize = tournament.getPotSize();
                                            showDetails(potSize);
                                        }
                                    });

                                } catch (Exception e) {
                                    // JSON error
                                    e.printStackTrace();
                                }
                                break;
                            // A question message hides the start and transition panels, secures
                            // the window and shows the question.
                            case MethodTypes.TOURNAMENT_QUESTION:   // Tournament Question
                                try {
                                    final InTournamentQuestionMessage questionMessage = inMessage.getData(InTournamentQuestionMessage.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            transitionRelativeLayout.setVisibility(View.GONE);
                                            questionRelativeLayout.setVisibility(View.VISIBLE);
                                            hideTournamentStartRelativeLayout();
                                            preventScreenOverlay(true);
                                            loadQuestion(questionMessage);
                                        }
                                    });

                                } catch (Exception e) {
                                    // JSON error
                                    e.printStackTrace();
                                }
                                break;
                            // The start message shows the transition panel with a 6-step animated
                            // countdown. The spinner then stays until the first question arrives.
                            case MethodTypes.TOURNAMENT_START:   // Start Tournament
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            transitionRelativeLayout.setVisibility(View.VISIBLE);
                                            animatedCountdownView.setCountNStart(MiniTournamentDetailsActivity.this, 6);
                                            animatedCountdownView.setCallback(new AnimatedCountdownView.Callback() {
                                                @Override
                                                public void onCountDownFinish() {
                                                    tournamentTransitionCircularProgressBar.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // The server's end message marks the tournament finished, redraws, and
                            // leaves the question layer if it is showing.
                            case MethodTypes.TOURNAMENT_FINISHED:   // End Tournament
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setTournamentFinished();
                                            conformPage();
                                            if (questionRelativeLayout.getVisibility() == View.VISIBLE)
                                                onBackPressed();
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }

                    // A failed connect is reported, and after 7 s the field is cleared and
                    // conformPage retries if still in a gameplay window.
                    @Override
                    public void onConnectError(WebSocket websocket, final WebSocketException exception) throws Exception {
                        super.onConnectError(websocket, exception);
                        FirebaseUtils.nonFatal(exception);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gameplayWS = null;
                                conformPage();
                            }
                        }, 7000);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                preventScreenOverlay(false);
                            }
                        });
                    }

                    // Pong and ping frames also reset the heartbeat, so quiet but healthy
                    // connections stay open.
                    @Override
                    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPongFrame(websocket, frame);
                        handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                        handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                        handler.postDelayed(gameplayWSPingTimeoutRunnable, gameplayWSPingTimeout);
                    }

                    @Override
                    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPingFrame(websocket, frame);
                        handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                        handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                        handler.postDelayed(gameplayWSPingTimeoutRunnable, gameplayWSPingTimeout);
                    }
                });
                // Connects on a background thread, which is why the callbacks above post UI work.
                gameplayWS.connectAsynchronously();
            } catch (IOException e) {
                // Error creating web-socket
            }
        }
    }

    /**
     * Opens the realtime socket for unregistered users near start. It follows the gameplay
     * socket's heartbeat and auth pattern but only handles registration counts, and it reconnects
     * 7 s after any close except server code 4004.
     */
    private void startRealtimeWebSocket() {
        if (realtimeWS == null && !isDestroyed()) {
            try {
                realtimeWS = new WebSocketFactory().createSocket(ApiEndpoints.getMiniTournamentRealtimeWebsocketUrl(), 10000);

                realtimeWS.addListener(new WebSocketAdapter() {
                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                        // Server close code 4004 ends the socket without a retry. Any other close
                        // clears it after 7 s and re-runs conformPage.
                        if (closedByServer && serverCloseFrame.getCloseCode() == 4004)
                            return;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                realtimeWS = null;
                                handler.removeCallbacks(realtimeWSPingTimeoutRunnable);
                                handler.removeCallbacks(realtimeWSDisconnectTimeoutRunnable);
                                conformPage();
                            }
                        }, 7000);
                    }

                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        super.onConnected(websocket, headers);
                        handler.postDelayed(realtimeWSPingTimeoutRunnable, realtimeWSPingTimeout);
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception {
                        super.onTextMessage(websocket, text);
                        handler.removeCallbacks(realtimeWSPingTimeoutRunnable);
                        handler.removeCallbacks(realtimeWSDisconnectTimeoutRunnable);
                        handler.postDelayed(realtimeWSPingTimeoutRunnable, realtimeWSPingTimeout);
                        // Only INITIALIZED and TOURNAMENT_INFO are handled. Every other method is
                        // ignored on this socket.
                        InMessage inMessage = new Gson().fromJson(text, InMessage.class);
                        switch (inMessage.method) {
                            case MethodTypes.INITIALIZED:   // Initialized
                                try {
                                    InInitializedMessage initializedMessage = inMessage.getData(InInitializedMessage.class);
                                    if (initializedMessage.preferredClientPingTimeout > 0) {
                                        realtimeWSPingTimeout = initializedMessage.preferredClientPingTimeout;
                                    }
                                    if (initializedMessage.preferredClientPongTimeout > 0) {
                                        realtimeWSPongTimeout = initializedMessage.preferredClientPongTimeout;
                                    }
                                    application.briririaAuth.refreshAccessToken(MiniTournamentDetailsActivity.this).setOnCompleteListener(new BriririaAccessTokenRefreshRequest.OnCompleteListener() {
                                        @Override
                                        public void onComplete(boolean success, String refreshedToken) {
                                            if (realtimeWS != null) {
                                                if (success) {
                                                    // Authenticates with the same auth message as the
                                                    // gameplay socket: refreshed token, tournament id
                                                    // and language.
                                                    realtimeWS.sendText(new Gson().toJson(new OutMessage(MethodTypes.AUTH, new MiniTournamentOutAuthMessage(refreshedToken, tournamentId, application.userDetails.getLanguagePreference()))));
                                                } else {
                                                    realtimeWS.disconnect(4002);
                                                }
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    // JSON error
                                    e.printStackTrace();
                                }
                                break;
                            case MethodTypes.TOURNAMENT_INFO:   // In-tournament info
                                try {
                                    final InTournamentInfoMessage tournamentInfoMessage = inMessage.getData(InTournamentInfoMessage.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tournament.setNumRegistrations(tournamentInfoMessage.numRegistrations);
                                            int potSize = tournament.getPotSize();
                                            showDetails(potSize);
                                        }
                                    });

                                } catch (Exception e) {
                                    // JSON error
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onConnectError(WebSocket websocket, final WebSocketException exception) throws Exception {
                        super.onConnectError(websocket, exception);
                        FirebaseUtils.nonFatal(exception);
                        // Connect failures retry through conformPage after 7 s, which opens a new
                        // socket only while the user is still unregistered and in the last minutes
                        // before start.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                realtimeWS = null;
                                conformPage();
                            }
                        }, 7000);
                    }

                    @Override
                    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPongFrame(websocket, frame);
                        handler.removeCallbacks(realtimeWSPingTimeoutRunnable);
                        handler.removeCallbacks(realtimeWSDisconnectTimeoutRunnable);
                        handler.postDelayed(realtimeWSPingTimeoutRunnable, realtimeWSPingTimeout);
                    }

                    @Override
                    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPingFrame(websocket, frame);
                        handler.removeCallbacks(realtimeWSPingTimeoutRunnable);
                        handler.removeCallbacks(realtimeWSDisconnectTimeoutRunnable);
                        handler.postDelayed(realtimeWSPingTimeoutRunnable, realtimeWSPingTimeout);
                    }
                });
                realtimeWS.connectAsynchronously();
            } catch (IOException e) {
                // Error creating web-socket
            }
        }
    }

    /**
     * Shows a question from the gameplay socket, reading media from the "<tournamentId>.zip" asset
     * pack. It starts a 10,100 ms answer timer that skips the question if it runs out, and shows
     * the score factor such as "3x".
     */
    private void loadQuestion(final InTournamentQuestionMessage questionMessage) {
        questionIndex = questionMessage.index;
        questionView.loadQuestion(QuestionBaseObject.getQuestionObject(questionMessage), String.format("%s.zip", tournamentId.toString()),
                tournament.getNumQuestions(), false, null, new QuestionView.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        submitResponse(option);
                    }
                });
        int factor = questionMessage.factor;

        tournamentQuestionsCountdownView.start(10100);
        DynamicConfig dynamicConfig = new DynamicConfig.Builder().setTimeTextColor(getResources().getColor(R.color.white)).setSuffixTextColor(getResources().getColor(R.color.white)).build();
        tournamentQuestionsCountdownView.dynamicShow(dynamicConfig);
        tournamentQuestionsCountdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                skipQuestion();
            }
        });
        factorTextView.setText(String.format("%sx", String.valueOf(factor)));
        // Stamped after the view is loaded, so the reported answer time starts when the question
        // became visible.
        lastReadTime = System.currentTimeMillis();
    }

    /**
     * Sends the chosen option with the question index, elapsed milliseconds and the view's error
     * code. After the last question (index 9 of 10 questions, since 9 + 1 == 10), it marks the
     * tournament finished and closes out.
     */
    private void submitResponse(int answer) {
        questionView.stopMediaPlayer();
        if (gameplayWS != null) {
            questionErrorCode = questionView.questionErrorCode;
            gameplayWS.sendText(new Gson().toJson(new OutMessage(MethodTypes.TOURNAMENT_ANSWER, new OutAnswerMessage(questionIndex, answer, false, (System.currentTimeMillis() - lastReadTime), questionErrorCode))));
            if (questionIndex + 1 == tournament.getNumQuestions()) {
                setTournamentFinished();
                logFinishTournamentEvent();
                thankUserAndReturn();
            }
        }
        // Detaching the timer listener stops the countdown end from also sending a skip for this
        // question. The timer is recoloured to show the answer was taken.
        tournamentQuestionsCountdownView.setOnCountdownEndListener(null);
        DynamicConfig dynamicConfig = new DynamicConfig.Builder().setTimeTextColor(getResources().getColor(R.color.live_timer_color_change)).setSuffixTextColor(getResources().getColor(R.color.live_timer_color_change)).build();
        tournamentQuestionsCountdownView.dynamicShow(dynamicConfig);
    }

    /**
     * Runs when the answer timer ends. Options are hidden and the answer is sent with option 1 and
     * the skipped flag set, and the last question closes out just like an answered one.
     */
    private void skipQuestion() {
        questionView.hideOptions();
        questionView.stopMediaPlayer();
        tournamentQuestionsCountdownView.setOnCountdownEndListener(null);
        if (gameplayWS != null) {
            questionErrorCode = questionView.questionErrorCode;
            gameplayWS.sendText(new Gson().toJson(new OutMessage(MethodTypes.TOURNAMENT_ANSWER, new OutAnswerMessage(questionIndex, 1, true, (System.currentTimeMillis() - lastReadTime), questionErrorCode))));

            if (questionIndex + 1 == tournament.getNumQuestions()) {
                setTournamentFinished();
                logFinishTournamentEvent();
                thankUserAndReturn();
            }
        }
    }

    /**
     * Uses the same free, paid and bonus split as the registration and win events.
     */
    private void logFinishTournamentEvent() {
        if (tournament.getEntryFee() == 0) {
            BranchEvent bEvent = new BranchEvent("FREE_TOURNAMENT_FINISHED");
            bEvent.logEvent(this);
        } else if (tournament.isGold()) {
            BranchEvent bEvent = new BranchEvent("PAID_TOURNAMENT_FINISHED");
            bEvent.logEvent(this);
        } else {
            BranchEvent bEvent = new BranchEvent("BONUS_TOURNAMENT_FINISHED");
            bEvent.logEvent(this);
        }
    }

    /**
     * Closes gameplay with 4007 so onDisconnected does not reconnect, then shows a thank-you
     * dialog that can only be left with OK, which backs out of the question layer. If the dialog
     * cannot be shown, the screen backs out at once.
     */
    private void thankUserAndReturn() {
        if (gameplayWS != null) {
            gameplayWS.disconnect(4007);
        }

        CustomDialog customDialog = new CustomDialog(this, CustomDialog.SUCCESS_TYPE)
                .setContentText(getResources().getString(R.string.tournament_thank_user))
                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        customDialog.setCancelable(false);
        try {
            customDialog.show();
        } catch (Exception e) {
            onBackPressed();
        }
    }

    /**
     * Stops the transition countdown when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (animatedCountdownView.timer != null) {
            animatedCountdownView.stopCountDown();
        }
    }

    /**
     * Marks the tournament finished here and in the shared cache, so a later load of this screen
     * reads it through isTournamentFinished. Only a missing key is written, and the stored value
     * is always true.
     */
    public void setTournamentFinished() {
        tournamentFinished = true;
        if (!Globals.tournamentFinishedCache.containsKey(tournamentId)) {
            Globals.tournamentFinishedCache.put(tournamentId, true);
        }
    }

    /**
     * Shown only for a registered user after finishing, while a non-deferred tournament's results
     * are still unprocessed. Because rankDialog is never reset here, it appears at most once per
     * activity.
     */
    public void showRankDialog() {
        if (userStatus == null || !userStatus.isRegistered() || (!tournamentFinished) || tournament.isDeferred() || tournament.isResultProcessed() || rankDialog != null) {
            return;
        }
        try {
            // Countdown runs to one minute after the end time. For example, with the end at
            // 10:00:00 and now at 09:59:30 it counts 90 s, then forces fresh status and
            // leaderboard loads and opens the leaderboard tab.
            rankDialog = new TournamentRankCalculationDialog(this)
                    .setScore(userStatus.getScore().toString(), tournament.isEligibleForPrize(userStatus.getScore()), tournament.getEndTime() + minutesToMilliSeconds(1) - BriririaClock.getCurrentTimestamp(), new TournamentRankCalculationDialog.Callback() {
                        @Override
                        public void onComplete() {
                            rankDialog.dismiss();
                            loadUserStatus(true);
                            loadLeaderboard();
                            pager.setCurrentItem(1);
                        }
                    });
            rankDialog.show();
        } catch (Exception ignored) {

        }
    }

    /**
     * A cached finish flag for this tournament wins. Otherwise the tournament counts as finished
     * once the clock passes its end time.
     */
    public boolean isTournamentFinished() {
        if (Globals.tournamentFinishedCache.containsKey(tournamentId)) {
            return Globals.tournamentFinishedCache.get(tournamentId);
        } else {
            return BriririaClock.getCurrentTimestamp() > tournament.getEndTime();
        }
    }

    /**
     * Wraps the base context with LocaleHelper so resources use the user's chosen language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * One-shot conformPage pass used to trigger the asset download. It is skipped when the
     * tournament has no asset pack or one is already pending.
     */
    public void startAssetsDownloadTimer(long milliSeconds) {
        if (assetsDownloadTimer == null && !tournament.getAssetsUrl().isEmpty() && !isDestroyed()) {
            assetsDownloadTimer = new Timer();
            assetsDownloadTimer.schedule(new ConformPageTask(), milliSeconds);
        }
    }

    /**
     * Downloads the asset pack as "<mtid>.zip". The flag clears on success or error, so a failed
     * download can be retried by a later pass.
     */
    public void downloadTournamentAssets() {
        if (tournament.getAssetsUrl().isEmpty() || assetsDownloadInProgress) return;
        assetsDownloadInProgress = true;
        new AssetsDownloadManager(this, String.format("%s.zip", tournament.getMtid().toString()), tournament.getAssetsUrl(), new AssetsDownloadManager.DownloadCompleteListener() {

            @Override
            public void onDownloadComplete(File file) {
                assetsDownloadInProgress = false;
            }

            @Override
            public void onDownloadError(String errorMessage) {
                assetsDownloadInProgress = false;
            }
        });
    }

    /**
     * Two fixed tabs, prize distribution and leaderboard. getItem builds a new fragment only when
     * the FragmentManager has none stored for that position.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        final int numTabs = 2;

        private ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {   // Returns the fragment to display for that
            switch (position) {   // page
                case 0:
                    return new PrizeDistributionFragment();
                case 1:
                    return TournamentLeaderBoardFragment.newInstance(tournamentId);
            }
            return new PrizeDistributionFragment();
        }

        /**
         * FragmentPagerAdapter.instantiateItem returns an existing fragment when one was restored,
         * so capturing references here keeps them pointing at the attached fragments rather than
         * new ones from getItem.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Keep references to the fragments the pager actually uses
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
     * FLAG_SECURE stops the window appearing in screenshots and screen recordings. It is set while
     * a question shows and cleared on disconnect or connect error, and failures are only reported.
     */
    public void preventScreenOverlay(boolean prevent) {
        try {
            if (prevent) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            FirebaseUtils.nonFatal(e);
        }
    }

    /**
     * Shows the insurance strip only for insurable tournaments with a known status. It shows
     * "secured" when the user's insurance covers this tournament, hides the strip for an insured
     * user who is not covered, and otherwise offers to buy.
     */
    private void updateInsuranceLayout() {

        if (tournament != null && tournament.isInsuranceApplicable() && userStatus != null) {
            if (tournament.isResultProcessed()) {
                // After results, "secured" needs registration, insurance that applies to this
                // entry, and an insured user. Insured users without coverage see nothing, and
                // uninsured users see the buy banner.
                if (userStatus.isRegistered() && userStatus.isInsuranceApplicable() && application.userDetails.isInsured())
                    updateTournamentSecured();
                else if (application.userDetails.isInsured()) {
                    insuranceLayout.setVisibility(View.GONE);
                    return;
                } else {
                    String buyText = getResources().getString(R.string.insurance_buy_now);
                    SpannableString spanString = new SpannableString(buyText);
                    spanString.setSpan(new UnderlineSpan(), 0, buyText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    buyNowTextView.setText(spanString);
                    // The banner uses cached insurance packs if present, and otherwise fetches
                    // them first.
                    bannerBuyInsurance.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Globals.insurancePacks.size() > 0) {
                                showInsuranceDialog(MiniTournamentDetailsActivity.this);
                            } else {
                                getInsurancePacks();
                            }
                        }
                    });
                    tournamentSecuredLayout.setVisibility(View.GONE);
                    bannerBuyInsurance.setVisibility(View.VISIBLE);
                }
            } else {

                // Before results, a registered user sees "secured" only if the insurance applies
                // to this entry, and otherwise nothing. An unregistered user sees "secured" when
                // already insured, or the buy banner.
                if (userStatus.isRegistered()) {
                    if (userStatus.isInsuranceApplicable() && application.userDetails.isInsured())
                        updateTournamentSecured();
                    else {
                        insuranceLayout.setVisibility(View.GONE);
                        return;
                    }
                } else {
                    if (application.userDetails.isInsured()) {
                        updateTournamentSecured();
                    } else {
                        String buyText = getResources().getString(R.string.insurance_buy_now);
                        SpannableString spanString = new SpannableString(buyText);
                        spanString.setSpan(new UnderlineSpan(), 0, buyText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        buyNowTextView.setText(spanString);
                        bannerBuyInsurance.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Globals.insurancePacks.size() > 0) {
                                    showInsuranceDialog(MiniTournamentDetailsActivity.this);
                                } else {
                                    getInsurancePacks();
                                }
                            }
                        });
                        tournamentSecuredLayout.setVisibility(View.GONE);
                        bannerBuyInsurance.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The slide-in runs only when the strip goes from hidden to visible, so repeated calls
            // do not replay it.
            if (insuranceLayout.getVisibility()==View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                insuranceLayout.setVisibility(View.VISIBLE);
                insuranceLayout.clearAnimation();
                insuranceLayout.setAnimation(animation);
                insuranceLayout.animate();
            }
        } else
            insuranceLayout.setVisibility(View.GONE);
    }

    /**
     * After results, the part of the ended message matching the "secured" string is coloured. That
     * string must occur inside the ended message, since indexOf returns -1 otherwise.
     */
    private void updateTournamentSecured() {
        if (tournament.isResultProcessed()) {
            String gameSecured = getResources().getString(R.string.insurance_game_secured_ended);
            String secured = getResources().getString(R.string.insurance_secured_tournament);
            int start = gameSecured.indexOf(secured);
            SpannableString ss = new SpannableString(gameSecured);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.active_tournament_card_button));
            ss.setSpan(colorSpan, start, start + secured.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            tournamentInsuranceTextView.setText(ss);
        } else {
            tournamentInsuranceTextView.setText(getResources().getString(R.string.insurance_game_secured));
        }
        tournamentSecuredLayout.setVisibility(View.VISIBLE);
        bannerBuyInsurance.setVisibility(View.GONE);
    }

    /**
     * Fetches the insurance packs, caches them in Globals for later banner taps, and opens the
     * purchase dialog. A reply without packs shows a toast.
     */
    public void getInsurancePacks() {
        showDialog(getResources().getString(R.string.loading));
        String url = String.format(ApiEndpoints.getListInsurancePacksUrl(), application.userDetails.getLanguagePreference());
        application.briririaAuth.makeRequest(MiniTournamentDetailsActivity.this, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                MiniTournamentDetailsActivity.this.cancelDialog();
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(MiniTournamentDetailsActivity.this);
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        InsuranceResponse insuranceResponse = new Gson().fromJson(response.response, InsuranceResponse.class);
                        if (insuranceResponse.isSuccess() && insuranceResponse.hasInsurancePacks()) {
                            Globals.insurancePacks = insuranceResponse.getData();
                            showInsuranceDialog(MiniTournamentDetailsActivity.this);
                        } else {
                            Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.no_insurance_available), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).start();
    }

    /**
     * Opens the purchase dialog with the cached packs, the wallet balance and the info URL. A
     * chosen pack goes to purchaseInsurancePack.
     */
    public void showInsuranceDialog(Context context) {
        if (context != null) {
            new BuyInsuranceDialog(context)
                    .setInsurancePacks(Globals.insurancePacks)
                    .setWalletBalance(application.userDetails.getWalletCoins())
                    .setCallback(new BuyInsuranceDialog.Callback() {
                        @Override
                        public void onInsuranceBuyClick(InsuranceResponse.InsurancePack insurancePack) {
                            purchaseInsurancePack(insurancePack);
                        }
                    })
                    .setInsuranceInfoUrl(application.remoteConfig.insuranceInfoUrl)
                    .show();
        }
    }

    /**
     * shortfall is the pack price minus the wallet balance. A 500-coin pack with 320 coins gives
     * 180, so the coins screen opens to top up and carries the pack as JSON. Otherwise the pack is
     * bought directly.
     */
    public void purchaseInsurancePack(InsuranceResponse.InsurancePack selectedISP) {
        int shortfall = selectedISP.getAmount() - application.userDetails.getWalletCoins();
        if (shortfall > 0) {
            String paymentInfoString = String.format(getResources().getString(R.string.insurance_safety_pack_item),
                    Functions.CoinsToRupeeString(selectedISP.getAmount()));

            Intent intent = new Intent(this, UserCoinsActivity.class);
            intent.putExtra("topUpAndPurchase", shortfall);
            intent.putExtra("paymentInfo", paymentInfoString);
            intent.putExtra("selectedInsurancePack", new Gson().toJson(selectedISP));
            startActivity(intent);
            return;
        }

        showDialog(getResources().getString(R.string.processing));
        String url = String.format(ApiEndpoints.getPurchaseInsurancePackUrl(),
                application.userDetails.getLanguagePreference(), selectedISP.getCode());
        // The purchase is a POST with an empty object as body, and the pack is chosen by its code
        // in the URL.
        application.briririaAuth.makeRequest(MiniTournamentDetailsActivity.this, BriririaAuthenticatedRequest.HTTP_POST,
                url, new Object()).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {

            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                cancelDialog();
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(MiniTournamentDetailsActivity.this);
                    return;
                }

                if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        InsurancePurchaseResponse purchaseResponse = new Gson().fromJson(response.response, InsurancePurchaseResponse.class);
                        if (purchaseResponse.isSuccess()) {
                            // Adds the purchased units to the cached user, then redraws the strip
                            // so it can switch to "secured".
                            application.userDetails.incrementInsuranceUnits(purchaseResponse.getData().totalUnits);
                            updateInsuranceLayout();
                            new CustomDialog(MiniTournamentDetailsActivity.this, CustomDialog.CUSTOM_IMAGE_TYPE)
                                    .setTitle(getResources().getString(R.string.success))
                                    .setContentText(String.format(getResources().getString(R.string.insurance_bought_successfully), purchaseResponse.getData().getTotalUnits()))
                                    .setConfirmButton(getResources().getString(R.string.play), new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setDialogImage(getResources().getDrawable(R.drawable.insurance_active))
                                    .show();
                        } else {
                            if (purchaseResponse.getError() != null && !purchaseResponse.getError().isEmpty())
                                Toast.makeText(MiniTournamentDetailsActivity.this, purchaseResponse.getError(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        }).start();
    }

    /**
     * Draws the strip from the current cached state first. For an insurable tournament whose
     * results are unprocessed, it then asks the server whether the user is insured, stores the
     * units (0 when not insured), and redraws.
     */
    private void checkForInsurance() {
        updateInsuranceLayout();
        if (tournament.isInsuranceApplicable() && !tournament.isResultProcessed()) {
            String url = ApiEndpoints.getHasInsuranceUrl();

            application.briririaAuth.makeRequest(MiniTournamentDetailsActivity.this, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse response) {
                    if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                        Functions.restartApp(MiniTournamentDetailsActivity.this);
                    } else {
                        if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                CheckInsuranceResponse insuranceResponse = new Gson().fromJson(response.response, CheckInsuranceResponse.class);
                                if (insuranceResponse.isSuccess()) {
                                    if (insuranceResponse.getData().isInsured()) {
                                        application.userDetails.setAvailableInsuranceUnits(insuranceResponse.data.getInsuranceUnits());
                                    } else {
                                        application.userDetails.setAvailableInsuranceUnits(0);
                                    }
                                    updateInsuranceLayout();
                                }
                            } catch (Exception e) {
                                Toast.makeText(MiniTournamentDetailsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }).start();
        }
    }

}
