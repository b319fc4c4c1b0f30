package in.bririria.gold;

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
import in.bririria.gold.util.BriririaClock;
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
public class MiniTournamentTest {

    static final String SOCKET = "/v1.0/mini-tournament/websocket";

    AppRun run;
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Globals.clearAllGlobals();
        Globals.myMiniTournamentListForLobby.clear();
        run = new AppRun();
        run.server.holdClock();
    }

    @After
    public void tearDown() {
        run.server.stop();
    }

    // ---- jobs ----

    @Test
    public void detailsShowTournamentStatusLeaderboardAndInsurance() {
        MiniTournamentDetailsActivity details = openFromLobby("Cricket Classic");

        assertEquals("Cricket Classic", text(details, R.id.nameTextView));
        assertEquals("12/500", text(details, R.id.numRegistrationsTextView));
        assertEquals(details.getString(R.string.free), text(details, R.id.feeTextView));
        assertEquals(details.getString(R.string.tournament_register).toUpperCase(), text(details, R.id.genericButtonTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.timerRelativeLayout).getVisibility());
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/mini-tournament/en/11/users/me").size() == 1
                && run.server.requests("GET", "/v1.0/mini-tournament/en/11/leaderboard").size() == 1
                && run.server.requests("GET", "/v1.0/user/me/insuranceUnits").size() == 1);
        // Not insured, the tournament is covered: the buy banner.
        AppRun.waitUntil(() -> details.findViewById(R.id.bannerBuyInsurance).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.insuranceLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentOptionsLayout).getVisibility());
    }

    @Test
    public void livePlayOverTheGameplaySocket() {
        registerMediaPlayer();
        lobbyWith(liveQuizCard());
        MiniTournamentDetailsActivity details = openFromLobby("Live Quiz");

        // Registered, 57 s before the start: the gameplay socket opens, authenticates with a
        // refreshed token and the assets are fetched.
        // (The first pass, before the user's status came, opened the realtime socket; the
        // gameplay socket replaced it.)
        await("gameplay socket", () -> run.server.sockets().connections(SOCKET) == 2 && run.server.sockets().openConnections(SOCKET) == 1
                && sent(2).size() >= 1 && received(3).size() >= 1);
        await("assets", () -> new File(details.getFilesDir(), "tournament-assets/21.zip").isFile());
        JsonObject auth = sent(2).get(sent(2).size() - 1);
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        option(details, 2).performClick();
        AppRun.waitUntil(() -> sent(7).size() == 1);
        JsonObject answer = sent(7).get(0);
        assertEquals(0, answer.get("g").getAsInt());
        assertEquals(2, answer.get("h").getAsInt());
        assertFalse(answer.get("i").getAsBoolean());
        assertTrue(answer.get("q").getAsLong() >= 0);
        assertEquals(-1, answer.get("ad").getAsInt());

        // Question 2 (audio) runs out: it is sent as skipped.
        clockAt(60500);
        AppRun.waitUntil(() -> "Whose voice is this?".equals(text(details, R.id.questionTextView)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.soundOptionLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10200));
        AppRun.waitUntil(() -> sent(7).size() == 2);
        JsonObject skip = sent(7).get(1);
        assertEquals(1, skip.get("g").getAsInt());
        assertEquals(1, skip.get("h").getAsInt());
        assertTrue(skip.get("i").getAsBoolean());
        assertEquals(-1, skip.get("ad").getAsInt());

        // Question 3 is on screen when the stand-in finishes the tournament.
        clockAt(73500);
        AppRun.waitUntil(() -> "Which is the national bird?".equals(text(details, R.id.questionTextView)));
        clockAt(86500);
        AppRun.waitUntil(() -> questions.getVisibility() == View.GONE);
        AppRun.waitUntil(() -> details.getString(R.string.tournament_finished).toUpperCase().equals(text(details, R.id.genericButtonTextView)));
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_score) != null);
        assertEquals("1850", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_score)).getText().toString());
    }

    // ---- helpers ----

    /** Home from the launcher, the clock measured, then a tap on the lobby card with that name. */
    MiniTournamentDetailsActivity openFromLobby(String name) {
        home = run.startToHome();
        syncClock();
        View[] card = new View[1];
        AppRun.waitUntil(() -> (card[0] = lobbyCard(name)) != null);
        card[0].performClick();
        MiniTournamentDetailsActivity details = (MiniTournamentDetailsActivity) AppRun.follow(home);
        AppRun.waitUntil(() -> name.equals(text(details, R.id.nameTextView)) && !text(details, R.id.genericButtonTextView).isEmpty());
        return details;
    }

    /** The lobby's card (its clickable root) showing that tournament name, once laid out. */
    View lobbyCard(String name) {
        View root = home.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 6000);
        for (View view : all(root)) {
            if (view.getId() == R.id.nameTextView && name.equals(((TextView) view).getText().toString())) {
                for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
                    if (up.getId() == R.id.rootFrameLayout) return up;
                }
            }
        }
        return null;
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The clickable layout of option i of the question on screen. */
    static View option(Activity activity, int i) {
        androidx.recyclerview.widget.RecyclerView options = activity.findViewById(R.id.optionsRecyclerView);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2000);
        return options.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.optionLayout);
    }

    void lobbyWith(String... cards) {
        run.server.answer("GET", "/v1.0/mini-tournament/en/lobby", "{\"success\": true, \"tournaments\": [" + String.join(",", cards) + "]}");
    }

    static String liveQuizCard() {
        return "{\"mtid\": 21, \"name\": \"Live Quiz\", \"startTime\": {{now+60000}}, \"endTime\": {{now+120000}}, \"entryFee\": 0,"
                + " \"basePotSize\": 100, \"numRegistrations\": 56, \"topic\": 2}";
    }

    /** The frames with method a that the app sent on the tournament socket, oldest first. */
    List<JsonObject> sent(int a) {
        List<JsonObject> found = new ArrayList<>();
        for (String text : run.server.sockets().received(SOCKET)) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            if (frame.get("a").getAsInt() == a) found.add(frame.getAsJsonObject("b"));
        }
        return found;
    }

    /** Waits as AppRun.waitUntil does, telling what it waited for and what went on if in vain. */
    void await(String what, java.util.function.BooleanSupplier condition) {
        try {
            AppRun.waitUntil(condition);
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + what + "; clock " + (BriririaClock.getCurrentTimestamp() - run.server.now()) + "; requests " + run.server.requests()
                    + "; frames " + run.server.sockets().frames(), e);
        }
    }

    /** The frames with method a that the stand-in sent on the tournament socket, oldest first. */
    List<JsonObject> received(int a) {
        List<JsonObject> found = new ArrayList<>();
        for (GameSocketStandIn.Frame frame : run.server.sockets().frames()) {
            JsonObject json = JsonParser.parseString(frame.text).getAsJsonObject();
            if (!frame.fromApp && json.get("a").getAsInt() == a) found.add(json.getAsJsonObject("b"));
        }
        return found;
    }

    /** Moves the stand-in's clock to ms after its start, and the app measures it again. */
    void clockAt(long ms) {
        long by = run.server.startedAt() + ms - run.server.now();
        if (by > 0) run.server.advanceClock(by);
        syncClock();
    }

    /** The device's time changed: the app measures the server's clock again. */
    void syncClock() {
        long asked = System.currentTimeMillis();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The stand-in's clock stands still while the device's runs on: measured since asked, the
        // app is ahead by no more than the time gone by since then.
        await("clock", () -> {
            long ahead = BriririaClock.getCurrentTimestamp() - run.server.now();
            return ahead > -250 && ahead < System.currentTimeMillis() - asked + 250;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Audio clips play as Android's media player would (Robolectric's plays none by itself). */
    static void registerMediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }
}
