/*
 * Drives the mini-tournament details screen end to end under Robolectric. Each test starts the app
 * through AppRun, opens a tournament from the home lobby, and drives it with clicks, dialog
 * buttons and per-endpoint server answers. The server's clock is held in setUp and moved by
 * clockAt, which also has the app measure it again. The registration, start, live and end phases
 * are therefore reached by jumping to offsets from the server's start. Assertions read back the
 * screen, the requests and socket frames the server recorded, and the intents the activities
 * start.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.dialogs.TournamentRankCalculationDialog;
import in.bririria.gold.dialogs.VerifyLocationDialog;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Mini tournaments (details, registration, location check, live play) from a lobby card, against
 * the game-server stand-in and its websocket part. The app's clock is BriririaClock (the device's
 * plus the skew it measures against the server): a test moves the stand-in's clock, lets the app
 * measure the skew again as it does when the device's time changes, and runs the main looper's
 * clock (idleFor) for what counts down on screen.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = MiniTournamentTest.PlacesGeocoder.class)
public class MiniTournamentTest {

    /**
     * The tournament websocket's path. run.sent(SOCKET, n) and the server's connection counts are
     * looked up by it, and frames on it are told apart by their "a" method number.
     */
    static final String SOCKET = "/v1.0/mini-tournament/websocket";

    /**
     * Created in setUp before each test and stopped in tearDown. Tests set server answers on it
     * before opening a screen, because openFromLobby starts the app and reads them.
     */
    AppRun run;
    /**
     * Set by launchFromLobby to the current run's home activity. The registration test drains its
     * started intents before following the notification.
     */
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // After this, tests move the server's time only through clockAt, which counts offsets from
        // run.server.startedAt().
        run.server.holdClock();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, ending that test's run.
        run.stop();
    }

    // ---- jobs ----

    @Test
    public void detailsShowTournamentStatusLeaderboardAndInsurance() {
        // Tournament 11 from the default lobby. The counter shows registrations over the cap as
        // "12/500", the fee is free and the user is not registered, so the button offers
        // registration and the countdown is visible.
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");

        assertEquals("Cricket Classic", text(details, R.id.nameTextView));
        assertEquals("12/500", text(details, R.id.numRegistrationsTextView));
        assertEquals(details.getString(R.string.free), text(details, R.id.feeTextView));
        assertEquals(details.getString(R.string.tournament_register).toUpperCase(), text(details, R.id.genericButtonTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.timerRelativeLayout).getVisibility());
        // Each of the three reads must be made exactly once when the screen opens. A second
        // user-status, leaderboard or insurance request would fail these size checks.
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/mini-tournament/en/11/users/me").size() == 1
                && run.server.requests("GET", "/v1.0/mini-tournament/en/11/leaderboard").size() == 1
                && run.server.requests("GET", "/v1.0/user/me/insuranceUnits").size() == 1);
        // Not insured, the tournament is covered: the buy banner.
        AppRun.waitUntil(() -> details.findViewById(R.id.bannerBuyInsurance).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.insuranceLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentOptionsLayout).getVisibility());
    }

    /**
     * Plays the live quiz over its gameplay socket with times counted from the server's start: the
     * transition at 40500, questions at 47500, 60500 and 73500 (13 s apart), and the finish at
     * 86500. Answers are the frames the app sends with method 7.
     */
    @Test
    public void livePlayOverTheGameplaySocket() {
        // Called before the screen opens because question 2 has an audio option.
        registerMediaPlayer();
        lobbyWith(liveQuizCard());
        // Registered, 57 s before the start: the gameplay socket replaces the realtime one,
        // authenticates with a refreshed token and the assets are fetched.
        MiniTournamentDetailsActivity details = openLiveQuiz();
        run.await("assets", () -> new File(details.getFilesDir(), "tournament-assets/21.zip").isFile());
        // The last method-2 frame is the gameplay socket's authentication; openLiveQuiz waited for
        // two, and the first came from the realtime socket. Its "k" must be a token the server
        // issued, "l" the tournament id 21 and "m" the language.
        JsonObject auth = run.sent(SOCKET, 2).get(run.sent(SOCKET, 2).size() - 1);
        assertTrue(run.server.isToken(auth.get("k").getAsString()));
        assertEquals(21, auth.get("l").getAsInt());
        assertEquals("en", auth.get("m").getAsString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentStartRelativeLayout).getVisibility());
        assertEquals(details.getString(R.string.tournament_already_registered).toUpperCase(), text(details, R.id.genericButtonTextView));

        clockAt(40500);
        AppRun.waitUntil(() -> details.findViewById(R.id.transitionRelativeLayout).getVisibility() == View.VISIBLE);

        // Question 1: its image is decrypted from the zip; the player picks the third option.
        clockAt(47500);
        View questions = details.findViewById(R.id.questionRelativeLayout);
        AppRun.waitUntil(() -> questions.getVisibility() == View.VISIBLE);
        assertEquals("Which ground is pictured?", text(details, R.id.questionTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.questionImageView).getVisibility());
        // Lets 2.4 s of main-looper time pass before the click. The frame's "q" is then only
        // checked to be non-negative.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        Screens.option(details, 2).performClick();
        AppRun.waitUntil(() -> run.sent(SOCKET, 7).size() == 1);
        JsonObject answer = run.sent(SOCKET, 7).get(0);
        // Question 1's answer has "g" 0 and "h" 2, matching option index 2 clicked above. "i" is
        // false because it was answered, and "ad" is -1 when no media went missing.
        assertEquals(0, answer.get("g").getAsInt());
        assertEquals(2, answer.get("h").getAsInt());
        assertFalse(answer.get("i").getAsBoolean());
        assertTrue(answer.get("q").getAsLong() >= 0);
        assertEquals(-1, answer.get("ad").getAsInt());

        // Question 2 (audio) runs out: it is sent as skipped.
        clockAt(60500);
        AppRun.waitUntil(() -> "Whose voice is this?".equals(text(details, R.id.questionTextView)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.soundOptionLayout).getVisibility());
        // 10.2 s pass without a click, so the question's time runs out. The second frame then has
        // "g" 1 and "i" true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10200));
        AppRun.waitUntil(() -> run.sent(SOCKET, 7).size() == 2);
        JsonObject skip = run.sent(SOCKET, 7).get(1);
        assertEquals(1, skip.get("g").getAsInt());
        assertEquals(1, skip.get("h").getAsInt());
        assertTrue(skip.get("i").getAsBoolean());
        assertEquals(-1, skip.get("ad").getAsInt());

        // Question 3 is on screen when the stand-in finishes the tournament.
        clockAt(73500);
        AppRun.waitUntil(() -> "Which is the national bird?".equals(text(details, R.id.questionTextView)));
        // 86500 is past the finish. The question panel goes away, the button shows the finished
        // label, and the score dialog shows 1850 for this run.
        clockAt(86500);
        AppRun.waitUntil(() -> questions.getVisibility() == View.GONE);
        AppRun.waitUntil(() -> details.getString(R.string.tournament_finished).toUpperCase().equals(text(details, R.id.genericButtonTextView)));
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_score) != null);
        assertEquals("1850", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_score)).getText().toString());
    }

    /**
     * Pays tournament 12's fee of 50. The footers show 50 from play money and 0 from winnings,
     * which leaves 250 of the 300 added coins and the 500 actual coins untouched. Registrations go
     * from 40 to 41 of 1000.
     */
    @Test
    public void registrationPaysDeductsBalancesSetsTheReminderAndFetchesAssets() {
        MiniTournamentDetailsActivity details = openFromLobby("Bollywood Beats");
        details.findViewById(R.id.genericButton).performClick();
        Dialog amount = AppRun.waitForDialog(Dialog.class);
        // 300 coins of play money cover the fee of 50; the ticket is offered beside it.
        assertEquals(Functions.CoinsToRupeeString(50), ((TextView) amount.findViewById(R.id.textViewFooter1)).getText().toString());
        assertEquals(Functions.CoinsToRupeeString(0), ((TextView) amount.findViewById(R.id.textViewFooter2)).getText().toString());
        assertEquals("1", ((TextView) amount.findViewById(R.id.ticketsTextView)).getText().toString());
        assertEquals(View.VISIBLE, amount.findViewById(R.id.orTextView).getVisibility());
        amount.findViewById(R.id.selectMoney).performClick();

        // The body's useTickets is false because selectMoney, not selectTicket, was tapped.
        run.await("registration", () -> run.server.requests("POST", "/v1.0/mini-tournament/en/12/users/me").size() == 1);
        JsonObject body = JsonParser.parseString(run.server.requests("POST", "/v1.0/mini-tournament/en/12/users/me").get(0).body).getAsJsonObject();
        assertFalse(body.get("useTickets").getAsBoolean());
        AppRun.waitUntil(() -> details.getString(R.string.tournament_already_registered).toUpperCase().equals(text(details, R.id.genericButtonTextView)));
        assertEquals(250, (int) application().userDetails.getAddedCoins());
        assertEquals(500, (int) application().userDetails.getActualCoins());
        assertEquals("41/1000", text(details, R.id.numRegistrationsTextView));

        // The reminder: 3 minutes before the start (25 s before startTime).
        android.app.AlarmManager alarms = (android.app.AlarmManager) details.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Tournament 12's startTime is 7200000 ms after the server's start. The alarm, converted
        // to server time, must fall within 2 s of startTime − 25 s − 3 min, i.e. startedAt +
        // 7200000 − 205000 = startedAt + 6995000.
        long start = run.server.startedAt() + 7200000;
        assertTrue(Math.abs(BriririaClock.localToServerTimestamp(alarm.triggerAtTime) - (start - 25000 - 180000)) < 2000);
        run.await("assets", () -> new File(details.getFilesDir(), "tournament-assets/12.zip").isFile());

        // When it goes off, its notification opens the app on that tournament.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new in.bririria.gold.receivers.AlarmReceiver().onReceive(application(), fired);
        android.app.NotificationManager notifications = (android.app.NotificationManager) details.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Empties the first home's queue of started intents, which this test no longer reads.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // (screens started before, which this test does not follow)
        }
        // The splash screen is launched with the notification's intent and followed to the
        // activity it starts, which must be a new home.
        Activity splash = AppRun.launch(in.bririria.gold.activities.SplashActivity.class, open);
        Activity reopenedHome = AppRun.follow(splash);
        assertTrue(String.valueOf(reopenedHome), reopenedHome instanceof HomeActivity);
        // Home also starts its own "what's new" screen; among what it starts is the tournament.
        Intent tournament = null;
        // Reads every intent the reopened home started and keeps the last one aimed at the details
        // activity; their order is not checked.
        for (Intent started; (started = shadowOf(reopenedHome).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MiniTournamentDetailsActivity.class.getName())) tournament = started;
        }
        assertNotNull(tournament);
        // The id 12 survives the trip through notification, splash and home unchanged.
        assertEquals(12L, tournament.getLongExtra("tournamentId", 0));
    }

    @Test
    public void locationCheckPostsTheAddressFoundInIndia() {
        // Registration is refused for location, with Assam found by IP. With the GPS place set to
        // Karnataka in India, the app asks for fine location, reports the GPS place under the t3
        // title and posts the address.
        run.server.answer("POST", "/v1.0/mini-tournament/en/11/users/me", "{\"success\": false, \"error\": \"Not allowed from your state\", \"errorType\": \"location\", \"state\": \"Assam\"}");
        PlacesGeocoder.place("India", "Karnataka");
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        details.findViewById(R.id.genericButton).performClick();

        Dialog verify = verifyLocationDialog("Assam (Identified by IP)");
        // The positive button starts the permission request. Robolectric records it without
        // answering, so grantLocation delivers the result.
        verify.findViewById(R.id.dialog_btn_pos).performClick();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation(details);

        Dialog result = verifyLocationDialog("Karnataka (Identified by GPS)");
        assertEquals(details.getString(R.string.location_check_t3), ((TextView) result.findViewById(R.id.dailog_title)).getText().toString());
        // The address post happens after the dialog appears, so it is awaited. Its state and
        // country come from PlacesGeocoder, not from the coordinates.
        run.await("address", () -> run.server.requests("POST", "/v1.0/user/me/addAddress").size() == 1);
        JsonObject address = JsonParser.parseString(run.server.requests("POST", "/v1.0/user/me/addAddress").get(0).body).getAsJsonObject();
        assertEquals("Karnataka", address.get("state").getAsString());
        assertEquals("India", address.get("country").getAsString());
    }

    /**
     * Nepal is refused because the country is not India, and Odisha because it is a banned state.
     * Both get the t2 title, and no address is posted for either.
     */
    @Test
    public void locationOutsideIndiaOrInABannedStateIsRefused() {
        run.server.answer("POST", "/v1.0/mini-tournament/en/11/users/me", "{\"success\": false, \"errorType\": \"location\", \"state\": \"Assam\"}");
        PlacesGeocoder.place("Nepal", "Bagmati");
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        details.findViewById(R.id.genericButton).performClick();
        verifyLocationDialog("Assam (Identified by IP)").findViewById(R.id.dialog_btn_pos).performClick();
        grantLocation(details);
        Dialog refused = verifyLocationDialog("Nepal (Identified by GPS)");
        assertEquals(details.getString(R.string.location_check_t2), ((TextView) refused.findViewById(R.id.dailog_title)).getText().toString());
        // Dismisses the refusal so the register button can be tapped again on the same screen.
        refused.findViewById(R.id.dialog_btn_pos).performClick();

        // Once allowed, the check runs straight away: Odisha is in the remote config's banned states.
        PlacesGeocoder.place("India", "Odisha");
        details.findViewById(R.id.genericButton).performClick();
        verifyLocationDialog("Assam (Identified by IP)").findViewById(R.id.dialog_btn_pos).performClick();
        Dialog banned = verifyLocationDialog("Odisha (Identified by GPS)");
        assertEquals(details.getString(R.string.location_check_t2), ((TextView) banned.findViewById(R.id.dailog_title)).getText().toString());
        // An addAddress post for either refused place would show up here.
        assertTrue(run.server.requests("POST", "/v1.0/user/me/addAddress").isEmpty());
    }

    @Test
    public void locationDialogShowsAMessageThatNamesNoPlace() {
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        // Builds the dialog directly rather than through a refusal, checking that a plain message
        // is shown as given.
        VerifyLocationDialog dialog = new VerifyLocationDialog(details).setContentText("Turn on location to play");
        dialog.openDialog();
        assertEquals("Turn on location to play", text(dialog, R.id.dailog_message));
    }

    /**
     * An unregistered user keeps the realtime socket and takes the count from it. The count rises
     * to 57 by 36500, and at 48000, past the start, no method-5 or method-4 frames have reached
     * the app.
     */
    @Test
    public void unregisteredUserSeesRegistrationsFromTheRealtimeSocket() {
        lobbyWith(liveQuizCard());
        run.server.answer("GET", "/v1.0/mini-tournament/en/21/users/me", "{\"success\": true, \"isRegistered\": false}");
        MiniTournamentDetailsActivity details = openFromLobby("Live Quiz");
        // A single method-2 frame means only the realtime socket authenticated; a registered user
        // sends a second one for gameplay.
        run.await("registrations", () -> "56".equals(text(details, R.id.numRegistrationsTextView)) && run.sent(SOCKET, 2).size() == 1);
        assertEquals(details.getString(R.string.tournament_register).toUpperCase(), text(details, R.id.genericButtonTextView));
        clockAt(36500);
        run.await("new count", () -> "57".equals(text(details, R.id.numRegistrationsTextView)));
        clockAt(48000);
        assertTrue(received(5).isEmpty());
        assertTrue(received(4).isEmpty());
    }

    /**
     * Tournament 11's options row shows two prize rows and a rules dialog with two entries. Demo,
     * once confirmed, starts the demo lobby with type "demo" and topic 3.
     */
    @Test
    public void demoAndRulesFromTheOptionsRow() {
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.prizeDistributionRecyclerView)).getAdapter().getItemCount());
        details.findViewById(R.id.infoButton).performClick();
        Dialog rules = AppRun.waitForDialog(Dialog.class);
        assertEquals(2, ((ViewGroup) rules.findViewById(R.id.infoList)).getChildCount());
        rules.dismiss();

        details.findViewById(R.id.demoButton).performClick();
        // Demo first asks for confirmation; its positive button starts the activity read back
        // next.
        AppRun.waitForDialog(Dialog.class).findViewById(R.id.dialog_btn_pos).performClick();
        Intent demo = shadowOf(details).getNextStartedActivity();
        assertEquals(in.bririria.gold.activities.tournaments.DemoReliveLobbyActivity.class.getName(), demo.getComponent().getClassName());
        assertEquals("demo", demo.getStringExtra("tournamentType"));
        assertEquals(3, demo.getIntExtra("tournamentTopic", -1));
    }

    @Test
    public void prizeTableLearnMoreOpensTheCalculator() {
        MiniTournamentDetailsActivity details = openFromLobby("Bollywood Beats");
        View learnMore = details.findViewById(R.id.learnMoreButtonTextView);
        assertEquals(View.VISIBLE, details.findViewById(R.id.dynamicPrizeDistributionInfoRow).getVisibility());
        // 40 registrations: the tier from 10 applies.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.prizeDistributionRecyclerView)).getAdapter().getItemCount());
        // The calculator receives the whole tournament as JSON in the "tournament" extra, checked
        // here only for "mtid" 12.
        learnMore.performClick();
        Intent calculator = shadowOf(details).getNextStartedActivity();
        assertEquals(in.bririria.gold.activities.tournaments.PrizeDistributionCalculatorActivity.class.getName(), calculator.getComponent().getClassName());
        assertEquals("mini-tournament", calculator.getStringExtra("tournamentType"));
        assertTrue(calculator.getStringExtra("tournament").contains("\"mtid\":12"));
    }

    /**
     * Tournament 13 has ended and the user won, so the button offers relive and the rate-and-share
     * dialog opens by itself.
     */
    @Test
    public void afterTheEndTheWinnerSharesRatesAndOpensTheScorecard() {
        MiniTournamentDetailsActivity details = openFromLobby("General Knowledge");
        assertEquals(details.getString(R.string.tournament_relive_tournament).toUpperCase(), text(details, R.id.genericButtonTextView));
        // Won 250 coins: the rate-and-share dialog; share renders an image and shares it.
        Dialog rateShare = AppRun.waitForDialog(Dialog.class);
        assertNotNull(rateShare.findViewById(R.id.dialog_btn_neg));
        rateShare.findViewById(R.id.dialog_btn_pos).performClick();
        // The chooser is picked out of all started intents, since other screens may start first.
        // The one-element array lets the lambda hand back what it found.
        Intent[] chooser = new Intent[1];
        run.await("share", () -> {
            Intent next = shadowOf(details).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        });
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's FileProvider authority, and the text carries the
        // user's referral code.
        assertEquals("in.bririria.gold.fileprovider", image.getAuthority());
        assertTrue(new File(details.getCacheDir(), "images/shareImage.jpg").length() > 0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ASHA10"));

        // The leaderboard: the user's own row opens the scorecard.
        ((androidx.viewpager.widget.ViewPager) details.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling lets the pager build the leaderboard page before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8450", text(details, R.id.yourScoreTextView));
        details.findViewById(R.id.yourResultLayout).performClick();
        Intent scorecard = shadowOf(details).getNextStartedActivity();
        assertEquals(in.bririria.gold.activities.tournaments.ScorecardActivity.class.getName(), scorecard.getComponent().getClassName());
        // The scorecard opens for tournament 13, the one on screen.
        assertEquals(13L, scorecard.getLongExtra("tournamentId", 0));
    }

    @Test
    public void rateOpensTheStore() {
        // The rate-and-share dialog's negative button is rate: a VIEW intent with a market: URI.
        MiniTournamentDetailsActivity details = openFromLobby("General Knowledge");
        AppRun.waitForDialog(Dialog.class).findViewById(R.id.dialog_btn_neg).performClick();
        Intent store = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    /**
     * The countdown's callback must still run when a dismiss listener is set after show.
     * Screens.idle(3000) runs past the 2000 ms given to setScore.
     */
    @Test
    public void rankCountdownEndsWhileADismissListenerIsSet() {
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        boolean[] ended = {false};
        TournamentRankCalculationDialog rank = new TournamentRankCalculationDialog(details)
                .setScore("8450", true, 2000L, () -> ended[0] = true);
        rank.show();
        rank.setOnDismissListener(dialog -> { });
        Screens.idle(3000);
        assertTrue(ended[0]);
    }

    // ---- rules ----

    @Test
    public void pageFollowsTheClock() {
        // The lobby is read while the clock is held at the server's start, so the card's startTime
        // is 60000 and endTime 120000. Starting begins 25 s before startTime, at 35000, so 36000
        // is starting. 64000 is past 63000 (3 s after startTime), so it is live, and 121000 is
        // past endTime, so it has ended.
        lobbyWith(liveQuizCard());
        // No gameplay frames are given, so the page changes only with the clock.
        run.server.answer("GET", "/v1.0/mini-tournament/websocket/21", "{\"registrations\": 56, \"frames\": []}");
        MiniTournamentDetailsActivity details = openFromLobby("Live Quiz");
        String registered = details.getString(R.string.tournament_already_registered).toUpperCase();
        String connecting = details.getString(R.string.tournament_connecting).toUpperCase();
        // Under 40 s before the start (startTime − 25 s): countdown, start panel, socket.
        assertEquals(registered, text(details, R.id.genericButtonTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.timerRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentStartRelativeLayout).getVisibility());
        // Starting.
        clockAt(36000);
        run.await("starting", () -> connecting.equals(text(details, R.id.genericButtonTextView)));
        assertEquals(View.GONE, details.findViewById(R.id.timerRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentStartInfoTextView).getVisibility());
        // Live (over 3 s after startTime).
        clockAt(64000);
        run.await("live", () -> details.findViewById(R.id.tournamentStartRelativeLayout).getVisibility() == View.GONE);
        assertEquals(connecting, text(details, R.id.genericButtonTextView));
        // Ended.
        clockAt(121000);
        run.await("ended", () -> details.getString(R.string.tournament_relive_tournament).toUpperCase().equals(text(details, R.id.genericButtonTextView)));
    }

    @Test
    public void registrationCodeMustMatch() {
        run.server.answer("GET", "/v1.0/mini-tournament/en/11", elevenWith("registrationCode", "\"CRIC\""));
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        // A wrong code gets a toast and no registration request. The matching code is sent in the
        // body as registrationCode.
        details.findViewById(R.id.genericButton).performClick();
        Dialog code = AppRun.waitForDialog(Dialog.class);
        ((android.widget.EditText) code.findViewById(R.id.codeEditText)).setText("BAT");
        code.findViewById(R.id.okButton).performClick();
        assertEquals(details.getString(R.string.tournament_wrong_code), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(run.server.requests("POST", "/v1.0/mini-tournament/en/11/users/me").isEmpty());

        details.findViewById(R.id.genericButton).performClick();
        code = AppRun.waitForDialog(Dialog.class);
        ((android.widget.EditText) code.findViewById(R.id.codeEditText)).setText("CRIC");
        code.findViewById(R.id.okButton).performClick();
        run.await("registration", () -> run.server.requests("POST", "/v1.0/mini-tournament/en/11/users/me").size() == 1);
        assertTrue(run.server.requests("POST", "/v1.0/mini-tournament/en/11/users/me").get(0).body.contains("\"registrationCode\":\"CRIC\""));
    }

    @Test
    public void goldFeeIsPaidFromPlayMoneyThenWinningsOrATicketOrSendsToTheWallet() {
        MiniTournamentDetailsActivity details = openFromLobby("Bollywood Beats");
        in.bririria.gold.data.models.user.UserDetails user = application().userDetails;
        // 30 coins of play money and 500 of winnings: 3 rupees and 2 rupees.
        user.setAddedCoins(30);
        details.findViewById(R.id.genericButton).performClick();
        Dialog split = AppRun.waitForDialog(Dialog.class);
        assertEquals(Functions.CoinsToRupeeString(30), ((TextView) split.findViewById(R.id.textViewFooter1)).getText().toString());
        assertEquals(Functions.CoinsToRupeeString(20), ((TextView) split.findViewById(R.id.textViewFooter2)).getText().toString());
        split.dismiss();
        // Nothing to pay with: to the wallet's add-money dialog.
        user.setAddedCoins(0);
        user.setActualCoins(20);
        user.setTickets(0);
        details.findViewById(R.id.genericButton).performClick();
        AppRun.confirmDialog();
        Intent wallet = shadowOf(details).getNextStartedActivity();
        assertEquals(in.bririria.gold.activities.wallet.UserCoinsActivity.class.getName(), wallet.getComponent().getClassName());
        assertTrue(wallet.getBooleanExtra("showPaymentDialog", false));
        // Too little money, one ticket: the ticket alone.
        user.setTickets(1);
        details.findViewById(R.id.genericButton).performClick();
        Dialog ticket = AppRun.waitForDialog(Dialog.class);
        assertEquals(View.GONE, ticket.findViewById(R.id.moneyLayout).getVisibility());
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.ticketLayout).getVisibility());
        ticket.findViewById(R.id.selectTicket).performClick();
        run.await("registration", () -> run.server.requests("POST", "/v1.0/mini-tournament/en/12/users/me").size() == 1);
        assertTrue(run.server.requests("POST", "/v1.0/mini-tournament/en/12/users/me").get(0).body.contains("\"useTickets\":true"));
    }

    @Test
    public void bonusFeeIsPaidFromBonusOrSendsToReferrals() {
        // With entryFee 100 the fee dialog heads the amount as bonus money and takes all 100 from
        // it. Once bonus drops to 50, below the fee, confirming opens referrals.
        run.server.answer("GET", "/v1.0/mini-tournament/en/11", elevenWith("entryFee", "100"));
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        details.findViewById(R.id.genericButton).performClick();
        Dialog bonus = AppRun.waitForDialog(Dialog.class);
        assertEquals(details.getString(R.string.bonus_money), ((TextView) bonus.findViewById(R.id.textViewHeader1)).getText().toString());
        assertEquals(Functions.CoinsToRupeeString(100), ((TextView) bonus.findViewById(R.id.textViewFooter1)).getText().toString());
        bonus.dismiss();
        application().userDetails.setBonusCoins(50);
        details.findViewById(R.id.genericButton).performClick();
        AppRun.confirmDialog();
        assertEquals(in.bririria.gold.activities.user.UserReferralActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFullTournamentIsRefused() {
        // 500 registrations reach the cap shown as "12/500" in the details test, so tapping
        // register shows the full message and posts nothing.
        run.server.answer("GET", "/v1.0/mini-tournament/en/11", elevenWith("numRegistrations", "500"));
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        details.findViewById(R.id.genericButton).performClick();
        Dialog full = AppRun.waitForDialog(Dialog.class);
        assertEquals(details.getString(R.string.tournament_detail_dialog_message_3), ((TextView) full.findViewById(R.id.dailog_message)).getText().toString());
        assertTrue(run.server.requests("POST", "/v1.0/mini-tournament/en/11/users/me").isEmpty());
    }

    @Test
    public void aMissingPhoneSendsToTheProfile() {
        // This user answer has no phone field. Registering then asks for one, and confirming opens
        // the profile without posting a registration.
        run.server.answer("GET", "/v1.0/user/me", "{\"success\": true, \"uid\": 1001, \"username\": \"asha\", \"name\": \"Asha Rao\","
                + " \"email\": \"asha@example.com\", \"languagePreference\": \"en\", \"referralCode\": \"ASHA10\", \"actualCoins\": 500,"
                + " \"bonusCoins\": 200, \"addedCoins\": 300, \"tickets\": 1, \"createdOn\": 1700000000000, \"lastTncAcceptTimestamp\": 1700000000000}");
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");
        details.findViewById(R.id.genericButton).performClick();
        Dialog phone = AppRun.waitForDialog(Dialog.class);
        assertEquals(details.getString(R.string.tournament_detail_dialog_message_6), ((TextView) phone.findViewById(R.id.dailog_message)).getText().toString());
        AppRun.confirmDialog();
        assertEquals(in.bririria.gold.activities.user.UserProfileActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(run.server.requests("POST", "/v1.0/mini-tournament/en/11/users/me").isEmpty());
    }

    @Test
    public void aMediaErrorIsReportedForItsQuestionOnly() throws Exception {
        registerMediaPlayer();
        lobbyWith(liveQuizCard());
        // The zip lacks the first question's image.
        String play = run.server.answerFor("GET", "/v1.0/mini-tournament/websocket/21").replace("\"q1.png\", ", "");
        run.server.answer("GET", "/v1.0/mini-tournament/websocket/21", play);
        MiniTournamentDetailsActivity details = openLiveQuiz();
        run.await("assets", () -> new File(details.getFilesDir(), "tournament-assets/21.zip").isFile());
        clockAt(47500);
        run.await("question 1", () -> "Which ground is pictured?".equals(text(details, R.id.questionTextView)));
        Screens.option(details, 0).performClick();
        run.await("answer", () -> run.sent(SOCKET, 7).size() == 1);
        assertEquals(1000, run.sent(SOCKET, 7).get(0).get("ad").getAsInt());
        clockAt(60500);
        run.await("question 2", () -> "Whose voice is this?".equals(text(details, R.id.questionTextView)));
        Screens.option(details, 1).performClick();
        run.await("answer 2", () -> run.sent(SOCKET, 7).size() == 2);
        assertEquals(-1, run.sent(SOCKET, 7).get(1).get("ad").getAsInt());
    }

    @Test
    public void optionMediaStayWithTheirOptionsWhenOneHasNone() throws Exception {
        lobbyWith(liveQuizCard());
        // Puts null in place of the first option's media in question 3. The option at index 1 must
        // keep its own bitmap, so media are not shifted onto earlier options.
        String play = run.server.answerFor("GET", "/v1.0/mini-tournament/websocket/21").replace("[{\"ab\": \"o3a.png\"}, ", "[null, ");
        run.server.answer("GET", "/v1.0/mini-tournament/websocket/21", play);
        MiniTournamentDetailsActivity details = openLiveQuiz();
        run.await("assets", () -> new File(details.getFilesDir(), "tournament-assets/21.zip").isFile());
        clockAt(73500);
        run.await("question 3", () -> "Which is the national bird?".equals(text(details, R.id.questionTextView)));
        in.bririria.gold.adapters.OptionsAdapter options = (in.bririria.gold.adapters.OptionsAdapter)
                ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.optionsRecyclerView)).getAdapter();
        assertNull(options.list.get(0).bitmap);
        assertNotNull(options.list.get(1).bitmap);
    }

    // ---- helpers ----


    /** Home from the launcher, the clock measured, then a tap on the lobby card with that name. */
    MiniTournamentDetailsActivity openFromLobby(String name) {
        return loaded(launchFromLobby(name), name);
    }

    /**
     * The live quiz's details for a registered user, once its gameplay socket has replaced the
     * realtime socket that the first pass (before the user's status came) opened. The status is
     * held until that socket is open: one still connecting ignores the app's disconnect.
     */
    MiniTournamentDetailsActivity openLiveQuiz() {
        // Holding the user-status request keeps the screen in its first pass, where it opens the
        // realtime socket. The server's first method-3 frame shows that socket is up.
        run.server.hold("GET", "/v1.0/mini-tournament/en/21/users/me");
        MiniTournamentDetailsActivity details = launchFromLobby("Live Quiz");
        run.await("realtime socket", () -> received(3).size() == 1);
        // Once released, the status says registered and the screen swaps the socket for the
        // gameplay one.
        run.server.release("GET", "/v1.0/mini-tournament/en/21/users/me");
        loaded(details, "Live Quiz");
        // Two connections with one still open, two method-2 authentications and two method-3
        // frames mean the realtime socket has closed and the gameplay socket is in use.
        run.await("gameplay socket", () -> run.server.sockets().connections(SOCKET) == 2 && run.server.sockets().openConnections(SOCKET) == 1
                && run.sent(SOCKET, 2).size() == 2 && received(3).size() == 2);
        return details;
    }

    /** The details screen that the lobby card of that name starts, launched with the card's intent. */
    MiniTournamentDetailsActivity launchFromLobby(String name) {
        // syncClock has the app measure the server's clock before the lobby card is tapped.
        home = run.startToHome();
        run.syncClock();
        View[] card = new View[1];
        // The card is looked up again on every check, since the lobby may fill in after home
        // appears; the array carries it out of the lambda.
        AppRun.waitUntil(() -> (card[0] = Screens.lobbyCard(home, name)) != null);
        card[0].performClick();
        Intent[] next = new Intent[1];
        AppRun.waitUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(MiniTournamentDetailsActivity.class.getName(), next[0].getComponent().getClassName());
        // Robolectric records a started intent without starting its activity, so the details
        // screen is launched here with that intent.
        return AppRun.launch(MiniTournamentDetailsActivity.class, next[0]);
    }

    /** Loaded: the tournament shown, and the user's status for it answered. */
    MiniTournamentDetailsActivity loaded(MiniTournamentDetailsActivity details, String name) {
        // The status cache is keyed by the intent's tournament id, 0 if it is missing.
        long id = details.getIntent().getLongExtra("tournamentId", 0L);
        // Ready means the name is shown, the button has a label, and the global cache holds a
        // successful status for this id.
        AppRun.waitUntil(() -> name.equals(text(details, R.id.nameTextView)) && !text(details, R.id.genericButtonTextView).isEmpty()
                && Globals.userStatusCache.containsKey(id) && Globals.userStatusCache.get(id).userStatus.isSuccess());
        return details;
    }

    void lobbyWith(String... cards) {
        // Replaces the lobby answer, so it must come before opening, which reads the lobby when
        // home starts. The cards are joined with commas into the tournaments array.
        run.server.answer("GET", "/v1.0/mini-tournament/en/lobby", "{\"success\": true, \"tournaments\": [" + String.join(",", cards) + "]}");
    }

    static String liveQuizCard() {
        // Times are given in ms relative to now. The quiz is free, so registering needs no
        // payment.
        return "{\"mtid\": 21, \"name\": \"Live Quiz\", \"startTime\": {{now+60000}}, \"endTime\": {{now+120000}}, \"entryFee\": 0,"
                + " \"basePotSize\": 100, \"numRegistrations\": 56, \"topic\": 2}";
    }

    /** The frames with method a that the stand-in sent on the tournament socket, oldest first. */
    List<JsonObject> received(int a) {
        List<JsonObject> found = new ArrayList<>();
        // Every frame is parsed, but "a" is read only on frames from the server, and only their
        // "b" object is kept.
        for (GameSocketStandIn.Frame frame : run.server.sockets().frames()) {
            JsonObject json = JsonParser.parseString(frame.text).getAsJsonObject();
            if (!frame.fromApp && json.get("a").getAsInt() == a) found.add(json.getAsJsonObject("b"));
        }
        return found;
    }

    /** Moves the stand-in's clock to ms after its start, and the app measures it again. */
    void clockAt(long ms) {
        // The clock only moves forward. For example, with startedAt 0, now 40500 and ms 47500, by
        // is 7000; an offset already passed gives by ≤ 0, so only the re-measure runs.
        long by = run.server.startedAt() + ms - run.server.now();
        if (by > 0) run.server.advanceClock(by);
        run.syncClock();
    }

    /** Audio clips play as Android's media player would (Robolectric's plays none by itself). */
    static void registerMediaPlayer() {
        // Every source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }
    static BriririaApplication application() {
        // Cast to the app's class so tests can reach userDetails.
        return (BriririaApplication) RuntimeEnvironment.getApplication();
    }

    /** The location dialog on top, once its message names that place. */
    static Dialog verifyLocationDialog(String place) {
        // Matches only the newest dialog, and only when it is a showing VerifyLocationDialog whose
        // message contains the place. An older dialog still on screen does not count.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof in.bririria.gold.dialogs.VerifyLocationDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dailog_message)).getText().toString().contains(place));
        return ShadowDialog.getLatestDialog();
    }

    /** The user allows the location permission; the GPS is on; the device is at some place. */
    static void grantLocation(Activity activity) {
        // The grant is set on the application, so later permission checks pass without another
        // request.
        shadowOf(application()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // The coordinates are set, but PlacesGeocoder ignores them; the place given to
        // PlacesGeocoder.place decides the address.
        android.location.Location here = new android.location.Location("fused");
        here.setLatitude(12.97);
        here.setLongitude(77.59);
        com.google.android.gms.location.LocationServices.setMockLocation(here);
        // The result is handed to the activity directly, since Robolectric does not answer
        // permission requests.
        activity.onRequestPermissionsResult(286, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
    }

    /** Tournament 11's details with one field set to a value. */
    static String elevenWith(String key, String value) {
        try {
            // Read from the stubs folder under the working directory; a missing file fails the
            // test as an AssertionError.
            String json = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/v1.0/mini-tournament/en/11.json")), java.nio.charset.StandardCharsets.UTF_8);
            String field = "\"" + key + "\": ";
            // If the key exists, its value up to the next comma or closing brace is replaced, so
            // only scalar values fit: "\"entryFee\": 0," becomes "\"entryFee\": 100,". Otherwise
            // the field is inserted after the first "{". The value is raw JSON, so strings must
            // come quoted.
            return json.contains(field) ? json.replaceFirst(field + "[^,}]*", field + value) : json.replaceFirst("\\{", "{" + field + value + ", ");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Geocoding for the app's own Geocoder: Robolectric's ShadowGeocoder answers only for an
     * instance a test holds, and the app makes its own, so this one gives the set place to any.
     */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Returned unchanged by getFromLocation. place swaps in a new one-element list rather than
         * adding to this one.
         */
        static List<android.location.Address> found = new ArrayList<>();

        /**
         * Only country and state vary; locality, address line and postal code are fixed.
         */
        static void place(String country, String state) {
            android.location.Address address = new android.location.Address(java.util.Locale.ENGLISH);
            address.setCountryName(country);
            address.setAdminArea(state);
            address.setLocality("Town");
            address.setAddressLine(0, "1 Main Road, " + state);
            address.setPostalCode("560001");
            found = new ArrayList<>();
            found.add(address);
        }

        /**
         * Returning true lets the app's Geocoder availability check pass.
         */
        @org.robolectric.annotation.Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * The coordinates and maxResults are ignored; each call gets the list set by place.
         */
        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }
}
