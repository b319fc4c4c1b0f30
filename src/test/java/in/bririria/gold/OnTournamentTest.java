/*
 * Exercises the on-tournament details screen end to end: each test scripts the server's HTTP
 * answers and socket play, opens tournament 21 from Home's second tab, then checks views, dialogs,
 * toasts, sent socket messages and started intents. openFromLobby, openCard and openAgain share
 * the home and cardIntent fields. The card tap records its intent, and openAgain relaunches the
 * screen with it and waits until the name shows and a new status request has arrived. The server
 * clock is held in setUp, so socket frames only come when a test calls advanceClock. The app's own
 * timers move only with the main looper's idle calls, so the two clocks are advanced separately.
 * detailsWith and callOut build variants of the tournament's data file.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gameserver.GameSocketStandIn;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;
import in.bririria.gold.util.BriririaClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * On-tournaments (details, attempts, play over the on-tournament socket, tabs and extras) from a
 * card of Home's second tab, against the game-server stand-in and its websocket part. Tournament 21
 * ("Science Marathon") is open for attempts for 12 hours; its user has played one attempt of five.
 * The stand-in's clock is held; a test moves it to let the play's frames ("after" ms from the
 * app's AUTH) come.
 */
@RunWith(RobolectricTestRunner.class)
public class OnTournamentTest {

    /**
     * Socket path for run.sent; the number passed with it picks which sent messages are read, 2
     * for the AUTH and 7 for answers and skips in these tests.
     */
    static final String SOCKET = "/v1.0/on-tournament/websocket";
    /**
     * The user's status in tournament 21: GET reads it, POST registers a new attempt.
     */
    static final String STATUS = "/v1.0/on-tournament/en/21/users/me";

    AppRun run;
    HomeActivity home;
    /**
     * Intent started by the last card tap; openAgain relaunches the details screen with it.
     */
    Intent cardIntent;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // With the clock held, no socket frame arrives until a test advances it.
        run.server.holdClock();
    }

    @After
    public void tearDown() {
        // The details screen (launched through AppRun) is paused and destroyed by the next run.
        run.stop();
    }

    // ---- jobs ----

    @Test
    public void detailsShowTournamentStatusLeaderboardAndInsurance() {
        // Registered with a single score entry (0 → 1450) and insurance applicable.
        run.server.answer("GET", STATUS, "{\"success\": true, \"isRegistered\": true, \"isInsuranceApplicable\": true, \"scores\": {\"0\": 1450}, \"score\": 1450}");
        run.server.answer("GET", "/v1.0/user/me/insuranceUnits", "{\"success\": true, \"data\": {\"insuranceUnits\": 2}}");
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");

        // The registrations, the 20-coin fee and the 15 attempts come from the server's own data
        // for tournament 21, not from this test.
        assertEquals("9/300", text(details, R.id.numRegistrationsTextView));
        assertEquals(in.bririria.gold.util.Functions.CoinsToRupeeString(20), text(details, R.id.feeTextView));
        assertEquals(String.format(details.getString(R.string.no_of_attempts), 15), text(details, R.id.numAttemptsTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.timerRelativeLayout).getVisibility());
        // One attempt of five played: four left, and the button offers another.
        assertEquals(details.getString(R.string.reattempt_tournament).toUpperCase(), text(details, R.id.genericButtonTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.attemptLayout).getVisibility());
        // Five attempts allowed minus one score entry gives 4 left.
        assertEquals("4", text(details, R.id.attemptCountTextView));
        assertEquals(details.getString(R.string.attempts_left), text(details, R.id.attemptCountLabel));
        // Registered: the leaderboard is fetched and ranked, the user's own row shown.
        assertEquals(1, run.server.requests("GET", "/v1.0/on-tournament/en/21/leaderboard").size());
        assertEquals("1450", text(details, R.id.yourScoreTextView));
        // The rank is not in the scripted status; it comes from the leaderboard answer.
        assertEquals("2", text(details, R.id.yourRankTextView));
        // Two insurance units, the registration covered: the attempt is secured.
        assertEquals(2, (int) application().userDetails.getAvailableInsuranceUnits());
        assertEquals(View.VISIBLE, details.findViewById(R.id.insuranceLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentSecuredLayout).getVisibility());
        assertEquals(details.getString(R.string.insurance_game_secured), text(details, R.id.tournamentInsuranceTextView));
    }

    @Test
    public void reattemptPaysAndOpensThePreStartScreen() {
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        // No status is scripted here, so the server's default status applies.
        details.findViewById(R.id.genericButton).performClick();
        // A gold fee of 20 coins from 300 of play money; the ticket is offered beside it.
        Dialog amount = AppRun.waitForDialog(Dialog.class);
        assertEquals(in.bririria.gold.util.Functions.CoinsToRupeeString(20), ((TextView) amount.findViewById(R.id.textViewFooter1)).getText().toString());
        assertEquals(View.VISIBLE, amount.findViewById(R.id.ticketLayout).getVisibility());
        // Picks money over the ticket; the POST body below records useTickets as false.
        amount.findViewById(R.id.selectMoney).performClick();

        // Waits until exactly one registration POST has arrived, then reads its JSON body.
        run.await("registration", () -> run.server.requests("POST", STATUS).size() == 1);
        JsonObject body = JsonParser.parseString(run.server.requests("POST", STATUS).get(0).body).getAsJsonObject();
        assertFalse(body.get("useTickets").getAsBoolean());
        assertEquals("", body.get("registrationCode").getAsString());
        // Confirms the success dialog, then idles the main looper so the pre-start screen is laid
        // out before it is checked.
        AppRun.confirmDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The success dialog gone, the new attempt's pre-start screen: countdown and start button.
        assertEquals(View.VISIBLE, details.findViewById(R.id.transitionRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentStartButton).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.timeLeftLayout).getVisibility());
        // 300 play coins less the 20-coin fee leaves 280.
        assertEquals(280, (int) application().userDetails.getAddedCoins());
        // The shared registration counter goes from the data's 15 attempts to 16.
        assertEquals(16, (int) in.bririria.gold.util.Globals.updateRegistrationsOnTournament.numAttempts);
        // Pending, the attempt is not yet counted: still four left.
        assertEquals("4", text(details, R.id.attemptCountTextView));
        assertEquals(details.getString(R.string.attempt_tournament).toUpperCase(), text(details, R.id.genericButtonTextView));
    }

    @Test
    public void playAnAttemptOverTheOnTournamentSocket() {
        // An attempt is already paid for, so the button goes straight to the pre-start screen.
        run.server.answer("GET", STATUS, PENDING);
        // The stand-in ends this attempt after the second question.
        run.server.answer("GET", "/v1.0/on-tournament/websocket/21", play().replace("{\"after\": 25000", "{\"after\": 20000, \"a\": 6}, {\"after\": 25000"));
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        details.findViewById(R.id.genericButton).performClick();

        // The pre-start screen: its start button, then the animated countdown, the assets and the socket.
        details.findViewById(R.id.tournamentStartButton).performClick();
        assertEquals(View.GONE, details.findViewById(R.id.tournamentStartButton).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.zCountDown).getVisibility());
        run.await("countdown", () -> details.findViewById(R.id.zCountDown).getVisibility() == View.GONE);
        // The tournament's assets arrive as a zip under the app's files directory before the
        // socket work starts.
        run.await("assets", () -> new File(details.getFilesDir(), "tournament-assets/21.zip").isFile());
        // The app's first message, the AUTH, must carry a token the server knows as k, the
        // tournament id as t and the language as m.
        run.await("auth", () -> run.sent(SOCKET, 2).size() == 1);
        JsonObject auth = run.sent(SOCKET, 2).get(0);
        assertTrue(run.server.isToken(auth.get("k").getAsString()));
        assertEquals(21, auth.get("t").getAsInt());
        assertEquals("en", auth.get("m").getAsString());

        // Question 1, its image from the zip: the player picks the third option.
        run.server.advanceClock(1000);
        View questions = details.findViewById(R.id.questionRelativeLayout);
        run.await("question 1", () -> questions.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.transitionRelativeLayout).getVisibility());
        assertEquals("Which planet is pictured?", text(details, R.id.questionTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.questionImageView).getVisibility());
        // Runs the app's timers 1.5 s into the question before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Option index 2 is the third; the answer sent reports g 0 for the first question, h 2 for
        // the option and i false.
        Screens.option(details, 2).performClick();
        run.await("answer", () -> run.sent(SOCKET, 7).size() == 1);
        JsonObject answer = run.sent(SOCKET, 7).get(0);
        assertEquals(0, answer.get("g").getAsInt());
        assertEquals(2, answer.get("h").getAsInt());
        assertFalse(answer.get("i").getAsBoolean());
        assertEquals(-1, answer.get("ad").getAsInt());

        // Question 2 runs out: sent as skipped.
        run.server.advanceClock(12000);
        run.await("question 2", () -> "What is H2O?".equals(text(details, R.id.questionTextView)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10200));
        run.await("skip", () -> run.sent(SOCKET, 7).size() == 2);
        JsonObject skip = run.sent(SOCKET, 7).get(1);
        // The skip is sent for question g 1 with i true, as no option was picked.
        assertEquals(1, skip.get("g").getAsInt());
        assertEquals(1, skip.get("h").getAsInt());
        assertTrue(skip.get("i").getAsBoolean());

        // FINISHED: the attempt is played; back on the details with the status reloaded.
        run.server.answer("GET", STATUS, "{\"success\": true, \"isRegistered\": true, \"scores\": {\"0\": 1450, \"1\": 620}, \"score\": 1450}");
        int statusLoads = run.server.requests("GET", STATUS).size();
        // Server time reaches 1000 + 12000 + 7000 = 20000 ms, the inserted frame.
        run.server.advanceClock(7000);
        run.await("finished", () -> "You have already played this attempt".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, questions.getVisibility());
        run.await("status", () -> "3".equals(text(details, R.id.attemptCountTextView)));
        // The status was fetched again after FINISHED, not just read from the earlier load.
        assertTrue(run.server.requests("GET", STATUS).size() > statusLoads);
        assertEquals(details.getString(R.string.reattempt_tournament).toUpperCase(), text(details, R.id.genericButtonTextView));
    }

    @Test
    public void tabsRulesAndDemo() {
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        // The prize table: two rows.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.prizeDistributionRecyclerView)).getAdapter().getItemCount());
        // The leaderboard: three players and the time of the results; the user's own row opens the scorecard.
        ((androidx.viewpager.widget.ViewPager) details.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Four items: three players plus the row for the time of the results.
        assertEquals(4, ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.leaderBoardRecyclerView)).getAdapter().getItemCount());
        // The user's own row opens the scorecard for this tournament with the best-score policy.
        details.findViewById(R.id.yourResultLayout).performClick();
        Intent scorecard = shadowOf(details).getNextStartedActivity();
        assertEquals(in.bririria.gold.activities.tournaments.ScorecardActivity.class.getName(), scorecard.getComponent().getClassName());
        assertEquals("on-tournament", scorecard.getStringExtra("tournamentType"));
        assertEquals(21L, scorecard.getLongExtra("tournamentId", 0));
        assertEquals("best", scorecard.getStringExtra("scoringPolicy"));

        details.findViewById(R.id.infoButton).performClick();
        Dialog rules = AppRun.waitForDialog(Dialog.class);
        // The rules dialog lists two entries from the tournament's data.
        assertEquals(2, ((ViewGroup) rules.findViewById(R.id.infoList)).getChildCount());
        rules.dismiss();

        details.findViewById(R.id.demoButton).performClick();
        // Confirms the demo prompt; only then does the demo lobby start.
        AppRun.waitForDialog(Dialog.class).findViewById(R.id.dialog_btn_pos).performClick();
        Intent demo = shadowOf(details).getNextStartedActivity();
        assertEquals(in.bririria.gold.activities.tournaments.DemoReliveLobbyActivity.class.getName(), demo.getComponent().getClassName());
        assertEquals("demo", demo.getStringExtra("tournamentType"));
        assertEquals(2, demo.getIntExtra("tournamentTopic", -1));
    }

    @Test
    public void notYetPlayingTheUserIsOfferedInsurance() {
        // Not registered, so there are no scores and no leaderboard.
        run.server.answer("GET", STATUS, "{\"success\": true, \"isRegistered\": false}");
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        // Not registered: the attempts allowed, no leaderboard.
        assertEquals(details.getString(R.string.attempt_tournament).toUpperCase(), text(details, R.id.genericButtonTextView));
        // With no scores, the full five attempts are shown as allowed.
        assertEquals("5", text(details, R.id.attemptCountTextView));
        assertEquals(details.getString(R.string.attempts_allowed), text(details, R.id.attemptCountLabel));
        assertTrue(run.server.requests("GET", "/v1.0/on-tournament/en/21/leaderboard").isEmpty());
        // Not insured: the banner, whose tap fetches the packs and offers them.
        assertEquals(View.VISIBLE, details.findViewById(R.id.bannerBuyInsurance).getVisibility());
        details.findViewById(R.id.bannerBuyInsurance).performClick();
        // The insurance packs are fetched on tap, and only then is the buy dialog shown.
        run.await("packs", () -> ShadowDialog.getLatestDialog() instanceof in.bririria.gold.dialogs.BuyInsuranceDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, run.server.requests("GET", "/v1.0/user/me/insurance/en").size());
    }

    @Test
    public void afterTheCloseTheWinnerShares() {
        // Rank 1 with 100 actual coins won, after registrations have closed.
        closedWith("{\"success\": true, \"isRegistered\": true, \"scores\": {\"0\": 2100}, \"score\": 2100, \"rank\": 1,"
                + " \"winnings\": {\"actualCoins\": 100, \"addedCoins\": 0, \"bonusCoins\": 0, \"tickets\": 0}}");
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        // Past the close, the button reads registrations closed instead of offering an attempt.
        assertEquals(details.getString(R.string.registrations_closed).toUpperCase(), text(details, R.id.genericButtonTextView));
        // The rate-and-share dialog appears without any tap.
        Dialog rateShare = AppRun.waitForDialog(Dialog.class);
        assertTrue(rateShare instanceof in.bririria.gold.dialogs.RateShareDialog);
        rateShare.findViewById(R.id.dialog_btn_pos).performClick();
        Intent[] chooser = new Intent[1];
        // Drains started activities until a chooser turns up, since other intents may start first.
        run.await("share", () -> {
            Intent next = shadowOf(details).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        });
        // The share intent inside the chooser carries the image and the text.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes through the FileProvider authority, written first to
        // images/shareImage.jpg in the cache directory.
        assertEquals("in.bririria.gold.fileprovider", image.getAuthority());
        assertTrue(new File(details.getCacheDir(), "images/shareImage.jpg").length() > 0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ASHA10"));
        // A per-tournament flag, keyed by the id 21, records the share in default preferences.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(details).getBoolean("isShared_21", false));
    }

    // ---- rules ----

    /**
     * INVENTORY 5.3 #14: with extra score buckets, eligibility and the prize table's ranges read
     * the tournament's own range as the single-range path does (its max exclusive).
     */
    @Test
    public void scoreBucketsReadTheRangeAsTheSingleRangeDoes() {
        // One first open records Home and the card intent; each callOut then relaunches with new
        // answers and finishes the screen.
        openFromLobby("Science Marathon").finish();
        String single = "Only scores from 10 to 19 are eligible for prizes.";
        String buckets = "Only scores in the ranges 10-19 or 50-59 are eligible for prizes.";
        String out = RuntimeEnvironment.getApplication().getString(R.string.prize_entitle_message_negative);
        String in = RuntimeEnvironment.getApplication().getString(R.string.prize_entitle_message_rank);
        // The range 10 to 20 with max exclusive reads 10-19: 20 is out and 19 in. With the bucket
        // 50 to 60, 59 is in and 60 out, and the text lists both ranges.
        assertEquals(List.of(single, out), callOut(20, null));
        assertEquals(List.of(buckets, out), callOut(20, "[{\"min\": 50, \"max\": 60}]"));
        assertEquals(List.of(single, in), callOut(19, null));
        assertEquals(List.of(buckets, in), callOut(19, "[{\"min\": 50, \"max\": 60}]"));
        assertEquals(List.of(buckets, in), callOut(59, "[{\"min\": 50, \"max\": 60}]"));
        assertEquals(List.of(buckets, out), callOut(60, "[{\"min\": 50, \"max\": 60}]"));
    }

    @Test
    public void aPendingAttemptStartsAtOnceWithoutPaying() {
        run.server.answer("GET", STATUS, PENDING);
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        assertEquals(details.getString(R.string.attempt_tournament).toUpperCase(), text(details, R.id.genericButtonTextView));
        details.findViewById(R.id.genericButton).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentStartButton).getVisibility());
        // No dialog and no POST: a pending attempt needs no registration.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(run.server.requests("POST", STATUS).isEmpty());
    }

    @Test
    public void aCodeProtectedTournamentAsksForItsCode() {
        // Sets the tournament's code; the wrong code BIO gets a toast and no payment dialog.
        run.server.answer("GET", "/v1.0/on-tournament/en/21", detailsWith("registrationCode", "\"SCI\""));
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        details.findViewById(R.id.genericButton).performClick();
        Dialog code = AppRun.waitForDialog(Dialog.class);
        ((android.widget.EditText) code.findViewById(R.id.codeEditText)).setText("BIO");
        code.findViewById(R.id.okButton).performClick();
        assertEquals(details.getString(R.string.tournament_wrong_code), ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.genericButton).performClick();
        code = AppRun.waitForDialog(Dialog.class);
        ((android.widget.EditText) code.findViewById(R.id.codeEditText)).setText("SCI");
        code.findViewById(R.id.okButton).performClick();
        // After the right code the payment dialog follows, and the code travels in the POST body.
        AppRun.waitForDialog(Dialog.class).findViewById(R.id.selectMoney).performClick();
        run.await("registration", () -> run.server.requests("POST", STATUS).size() == 1);
        assertTrue(run.server.requests("POST", STATUS).get(0).body.contains("\"registrationCode\":\"SCI\""));
    }

    @Test
    public void afterAFinishedAttemptTheNextOneOpensANewSocket() {
        run.server.answer("GET", STATUS, PENDING);
        // A play whose only frame, 1 ms after the AUTH, has a set to 6, the frame the test reads
        // as FINISHED.
        run.server.answer("GET", "/v1.0/on-tournament/websocket/21", "{\"assets\": [], \"frames\": [{\"after\": 1, \"a\": 6}]}");
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        details.findViewById(R.id.genericButton).performClick();
        startAndConnect(details);
        run.server.answer("GET", STATUS, "{\"success\": true, \"isRegistered\": true, \"scores\": {\"0\": 1450, \"1\": 620}, \"score\": 1450}");
        // One millisecond releases that single frame.
        run.server.advanceClock(1);
        // FINISHED, then the stand-in's final close (4004).
        run.await("finished", () -> "You have already played this attempt".equals(ShadowToast.getTextOfLatestToast())
                && run.server.sockets().openConnections(SOCKET) == 0);
        // The reloaded status must offer a reattempt before the button is tapped again.
        run.await("status", () -> details.getString(R.string.reattempt_tournament).toUpperCase().equals(text(details, R.id.genericButtonTextView)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        details.findViewById(R.id.genericButton).performClick();
        // Pays with money for the next attempt, then confirms the success dialog.
        AppRun.waitForDialog(Dialog.class).findViewById(R.id.selectMoney).performClick();
        run.await("registration", () -> run.server.requests("POST", STATUS).size() == 1);
        AppRun.confirmDialog();
        shadowOf(Looper.getMainLooper()).idle();
        startAndConnect(details);
        // Two connections in all, so the second attempt opened its own socket.
        assertEquals(2, run.server.sockets().connections(SOCKET));
    }

    @Test
    public void theLastAnswerThanksThePlayerAndReturnsToTheDetails() {
        run.server.answer("GET", STATUS, PENDING);
        // One question per attempt, so the single answer is also the last.
        run.server.answer("GET", "/v1.0/on-tournament/en/21", detailsWith("numQuestionsPerAttempt", "1"));
        // A single frame, 1 ms after the AUTH, with a set to 4 and one question with two options.
        run.server.answer("GET", "/v1.0/on-tournament/websocket/21", "{\"assets\": [], \"frames\": [{\"after\": 1, \"a\": 4,"
                + " \"b\": {\"g\": 0, \"f\": 1, \"d\": \"What is H2O?\", \"e\": [\"Salt\", \"Water\"], \"x\": \"tSSB6so9vT9XLmMufYtU9w==\", \"y\": 0}}]}");
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        details.findViewById(R.id.genericButton).performClick();
        startAndConnect(details);
        run.server.advanceClock(1);
        run.await("question", () -> "What is H2O?".equals(text(details, R.id.questionTextView)));
        // Taps option index 1, the second option.
        Screens.option(details, 1).performClick();
        run.await("answer", () -> run.sent(SOCKET, 7).size() == 1);

        // After the last answer a thank-you dialog appears, and the assert below shows it cannot
        // be dismissed without its button.
        Dialog thanks = AppRun.waitForDialog(Dialog.class);
        assertEquals(details.getString(R.string.on_tournament_thank_user), ((TextView) thanks.findViewById(R.id.dailog_message)).getText().toString());
        assertFalse(shadowOf(thanks).isCancelable());
        int statusLoads = run.server.requests("GET", STATUS).size();
        // Confirming hides the questions and reloads the status while leaving the screen open.
        AppRun.confirmDialog();
        assertEquals(View.GONE, details.findViewById(R.id.questionRelativeLayout).getVisibility());
        assertFalse(details.isFinishing());
        run.await("status", () -> run.server.requests("GET", STATUS).size() > statusLoads);
    }

    @Test
    public void aDisconnectInTheMiddleOfAnAttemptSaysSoAndReturns() {
        run.server.answer("GET", STATUS, PENDING);
        // This socket sends one question, then drops the connection.
        run.server.sockets().handle(SOCKET, () -> new GameSocketStandIn.Handler() {
            @Override
            public void onOpen(GameSocketStandIn.Session session) {
                session.send("{\"a\":1,\"b\":{\"r\":20000,\"s\":10000}}");
            }

            @Override
            public void onText(GameSocketStandIn.Session session, String text) {
                // Reacts only to the app's AUTH message; answers do nothing.
                if (!text.startsWith("{\"a\":2")) return;
                session.send("{\"a\":4,\"b\":{\"g\":0,\"f\":1,\"d\":\"What is H2O?\",\"e\":[\"Salt\",\"Water\"],\"x\":\"tSSB6so9vT9XLmMufYtU9w==\",\"y\":0}}");
                // Closes with 1011 right after the question, so the connection drops mid-attempt.
                session.close(1011);
            }
        });
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        details.findViewById(R.id.genericButton).performClick();
        startAndConnect(details);
        // Waits until the socket is closed and the question is on screen.
        run.await("closed", () -> run.server.sockets().openConnections(SOCKET) == 0
                && details.findViewById(R.id.questionRelativeLayout).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The drop shows this message, hides the questions and leaves the details screen open.
        assertEquals(details.getString(R.string.tournament_detail_message_2), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, details.findViewById(R.id.questionRelativeLayout).getVisibility());
        assertFalse(details.isFinishing());
    }

    @Test
    public void thePreStartCountdownStartsTheAttemptWhenItRunsOut() {
        run.server.answer("GET", STATUS, PENDING);
        // Registrations close 40 s after now.
        run.server.answer("GET", "/v1.0/on-tournament/en/21", detailsWith("registrationCloseTime", "{{now+40000}}"));
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        details.findViewById(R.id.genericButton).performClick();
        // After 20 s the start button is still waiting for a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentStartButton).getVisibility());
        // Registrations close in under 40 s: when that time is up, the attempt starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // 41 s in all, past the 40 s close: the countdown replaced the button without any tap.
        assertEquals(View.GONE, details.findViewById(R.id.tournamentStartButton).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.zCountDown).getVisibility());
    }

    @Test
    public void noAttemptLeftEndsTheButton() {
        // Five scores, so all five attempts are used.
        run.server.answer("GET", STATUS, "{\"success\": true, \"isRegistered\": true, \"scores\": {\"0\": 10, \"1\": 20, \"2\": 30, \"3\": 40, \"4\": 50}}");
        OnTournamentDetailsActivity details = openFromLobby("Science Marathon");
        assertEquals(details.getString(R.string.attempts_over).toUpperCase(), text(details, R.id.genericButtonTextView));
        assertEquals(View.GONE, details.findViewById(R.id.attemptLayout).getVisibility());
        details.findViewById(R.id.genericButton).performClick();
        // The tap does nothing: no dialog and no pre-start screen.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, details.findViewById(R.id.transitionRelativeLayout).getVisibility());
    }

    // ---- helpers ----

    /** The user's status with an attempt paid for and not yet played. */
    static final String PENDING = "{\"success\": true, \"isRegistered\": true, \"pendingAttempt\": true, \"scores\": {\"0\": 1450, \"1\": 0}, \"score\": 1450}";

    /** Taps the pre-start screen's start button and waits until the app has sent its AUTH. */
    void startAndConnect(OnTournamentDetailsActivity details) {
        // AUTH count before the tap, so the wait also works for a second attempt.
        int auths = run.sent(SOCKET, 2).size();
        details.findViewById(R.id.tournamentStartButton).performClick();
        run.await("auth", () -> run.sent(SOCKET, 2).size() == auths + 1);
    }

    /** The stand-in's play of tournament 21, as in its data folder. */
    String play() {
        try {
            // The server's current answer for the play path, which the play test edits.
            return run.server.answerFor("GET", "/v1.0/on-tournament/websocket/21");
        } catch (java.io.IOException e) {
            // An unreadable answer fails the test rather than returning a partial play.
            throw new AssertionError(e);
        }
    }

    /** Registrations closed an hour ago, results processed; the user's status is this. */
    void closedWith(String status) {
        // Registrations closed an hour ago (3600000 ms) and results processed.
        run.server.answer("GET", "/v1.0/on-tournament/en/21", detailsWith("registrationCloseTime", "{{now-3600000}}", "isResultProcessed", "true"));
        run.server.answer("GET", STATUS, status);
    }

    /**
     * Tournament 21 with results out, its prize range 10 to 20 (max exclusive) and these extra
     * buckets (or none), opened from the lobby by a user with this score who won nothing: the
     * prize table's range text and the call-out of the user's own row.
     */
    List<String> callOut(int score, String extraBuckets) {
        // Prize range 10 to 20, closed an hour ago with results out.
        String details = detailsWith("registrationCloseTime", "{{now-3600000}}", "isResultProcessed", "true",
                "scoreThreshold", "10", "scoreThresholdMax", "20");
        // Inserts the extra buckets as the first field after the opening brace; quoteReplacement
        // keeps any $ or \ in them literal.
        if (extraBuckets != null) details = details.replaceFirst("\\{", java.util.regex.Matcher.quoteReplacement("{\"additionalScoreThresholds\": " + extraBuckets + ", "));
        run.server.answer("GET", "/v1.0/on-tournament/en/21", details);
        run.server.answer("GET", STATUS, "{\"success\": true, \"isRegistered\": true, \"scores\": {\"0\": " + score + "}, \"score\": " + score + "}");
        // Relaunches from the saved card intent rather than tapping Home's card again.
        OnTournamentDetailsActivity opened = openAgain("Science Marathon");
        String range = text(opened, R.id.scoreThresholdInfoTextView);
        ((androidx.viewpager.widget.ViewPager) opened.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The know-more row shows the call-out text for the user's own entry.
        opened.findViewById(R.id.know_more_layout).performClick();
        String callOut = text(opened, R.id.call_out_text);
        // Finishes the screen so the next call opens a fresh one.
        opened.finish();
        return List.of(range, callOut);
    }

    /** Tournament 21's details with fields set to values: key, value, key, value... */
    static String detailsWith(String... fields) {
        try {
            // Read from a path relative to the working directory at each call, so every variant
            // starts from the unchanged file.
            String json = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/v1.0/on-tournament/en/21.json")), java.nio.charset.StandardCharsets.UTF_8);
            for (int i = 0; i < fields.length; i += 2) {
                // A key matches only when written with the file's spacing: quote, colon, space.
                String field = "\"" + fields[i] + "\": ";
                // A field already present has its value replaced up to the next comma or brace, or
                // as a whole {{...}} placeholder; a missing one is inserted right after the first
                // brace. For example, numQuestionsPerAttempt with 1 rewrites just that value.
                json = json.contains(field) ? json.replaceFirst(field + "(\\{\\{[^}]*\\}\\}|[^,}]*)", java.util.regex.Matcher.quoteReplacement(field + fields[i + 1]))
                        : json.replaceFirst("\\{", java.util.regex.Matcher.quoteReplacement("{" + field + fields[i + 1] + ", "));
            }
            return json;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Home from the launcher, the clock measured, the second tab, then a tap on the card with that
     * name; the screen it starts is launched and has loaded the tournament and the user's status.
     */
    OnTournamentDetailsActivity openFromLobby(String name) {
        // Every call starts again from the launcher, so each open sees the current answers.
        home = run.startToHome();
        // Measures the clock before any tournament time is shown.
        run.syncClock();
        home.findViewById(R.id.bottomNavButtonTwo).performClick();
        return openCard(name);
    }

    /** A tap on the second tab's card with that name; the screen it starts, loaded. */
    OnTournamentDetailsActivity openCard(String name) {
        View[] card = new View[1];
        // Retries until the card with that name is laid out; the one-element array carries the
        // view out of the lambda.
        AppRun.waitUntil(() -> (card[0] = Screens.lobbyCard(home, name)) != null);
        card[0].performClick();
        // Captures the intent Home started; openAgain launches the screen from it.
        cardIntent = Screens.started(home, Screens.component(OnTournamentDetailsActivity.class));
        return openAgain(name);
    }

    /**
     * The screen that the card's tap started, launched (again) with its intent. (Home re-enables
     * its cards when it is back in front, which a test that stays on the details does not see.)
     */
    OnTournamentDetailsActivity openAgain(String name) {
        // Status request count before launch; requiring growth means this launch's own load has
        // finished, not an earlier one.
        int statusLoads = run.server.requests("GET", STATUS).size();
        OnTournamentDetailsActivity details = AppRun.launch(OnTournamentDetailsActivity.class, cardIntent);
        run.await("details", () -> name.equals(text(details, R.id.nameTextView)) && run.server.requests("GET", STATUS).size() > statusLoads);
        // Lets pending work settle after the load so views are final before the test reads them.
        run.settle();
        return details;
    }

    static BriririaApplication application() {
        return (BriririaApplication) RuntimeEnvironment.getApplication();
    }

}
