/*
 * Checks start-up and Home under Robolectric on a narrow, very tall screen (w360dp-h1600dp). The
 * tests cover the splash layout, URL endpoint fallback, sign-in, the server-down relaunch,
 * first-run language choice, and the two lobbies with their timers. Each test gets a fresh AppRun
 * whose server it scripts with answer, hold and release, then checks through requests. The private
 * helpers at the end read lobby RecyclerViews. card and cardNames skip the child holding the
 * pinned row, and texts walks a whole subtree. refreshes counts full adapter refreshes, and
 * assertCard checks a card's state label, time label and countdown visibility.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import gameserver.GameServerStandIn.Recorded;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.ServerDownActivity;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;
import in.bririria.gold.activities.user.SelectLanguageActivity;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.LocaleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The start-up jobs (J0.1-J0.4) and Home with its two lobbies (J1.1, J1.8, J1.9). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StartTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // No start-up here: each test picks its own path, since some must see the splash or the
        // language screen.
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * The package's launch intent, the one a launcher tap sends.
     */
    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.bririria.gold");
    }

    @Test
    public void splashBuildsFromItsLayout() {
        SplashActivity splash = AppRun.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        CheckBox age = splash.findViewById(R.id.ageCheckBox);
        // The age box starts checked, which the sign-in test relies on when its first click
        // unchecks it.
        assertTrue(age.isChecked());
        assertNotNull(splash.findViewById(R.id.tncTextView));
        assertNotNull(splash.findViewById(R.id.privacyTextView));
        assertNotNull(splash.findViewById(R.id.googleSignInButton));
        assertNotNull(splash.findViewById(R.id.signInOptions));
    }

    @Test
    public void liveSessionOpensHome() {
        HomeActivity home = run.startToHome();
        assertNotNull(home.findViewById(R.id.homeFrameFragment));
    }

    // J0.1: a URL endpoint that takes the call and answers nothing is given up, and the other one answers
    @Test
    public void stalledUrlEndpointGivesWayToTheOther() {
        // The server takes /apiUrl calls but does not answer them until release. Start-up must
        // still reach Home through /url.json, asked exactly once.
        run.server.hold("GET", "/apiUrl");
        try {
            assertNotNull(run.startToHome());
            assertEquals(1, run.server.requests("GET", "/url.json").size());
        } finally {
            // Released in finally so a held call never outlives a failing test.
            run.server.release("GET", "/apiUrl");
        }
    }

    // J0.2
    @Test
    public void signInNeedsTheAgeBoxThenLogsInAndGoesOn() {
        // English is persisted first so the app skips the language screen that the first-run test
        // reaches.
        LocaleHelper.persist(RuntimeEnvironment.getApplication(), "en");
        // The token chosen here must come back in the login request's body.
        GoogleSignIn.setChosenAccount("ravi@example.com", "google-id-token-ravi");
        SplashActivity splash = AppRun.launch(SplashActivity.class, launcher());
        View signInOptions = splash.findViewById(R.id.signInOptions);
        AppRun.waitUntil(() -> signInOptions.getVisibility() == View.VISIBLE);
        // Showing the options must not log in by itself.
        assertTrue(run.server.requests("POST", "/v1.0/auth/login").isEmpty());

        CheckBox age = splash.findViewById(R.id.ageCheckBox);
        View button = splash.findViewById(R.id.googleSignInButton);
        // The box starts checked, so this click unchecks it. The tap is then refused with a toast
        // and nothing is started for a result.
        age.performClick();
        button.performClick();
        assertEquals(splash.getString(R.string.app_logo_toast_message_1), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivityForResult());

        // Rechecking lets the tap start the sign-in intent. Feeding RESULT_OK back stands in for
        // the user picking the account.
        age.performClick();
        button.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(splash).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

        Activity next = AppRun.follow(splash);
        assertTrue(next instanceof HomeActivity);
        // Home is started with tncAccepted set, since the box was checked when sign-in went ahead.
        assertTrue(next.getIntent().getBooleanExtra("tncAccepted", false));
        List<Recorded> logins = run.server.requests("POST", "/v1.0/auth/login");
        assertEquals(1, logins.size());
        assertTrue(logins.get(0).body, logins.get(0).body.contains("\"idToken\":\"google-id-token-ravi\""));
        // After login, remote config is fetched exactly once.
        assertEquals(1, run.server.requests("GET", "/v1.0/misc/getRemoteConfig").size());
    }

    // J0.3
    @Test
    public void serverDownOrTooOldOpensServerDownWithTheServersMessage() {
        // First case: the server is unavailable, so its own message is shown.
        assertEquals("Back at six", serverDownMessage(
                "{\"serverAvailable\":false,\"minSupportedAndroidVersion\":90,\"serverNotAvailableMessage\":\"Back at six\"}"));
        // Second case: the server is up but requires version 99. The expected text means
        // {currentVersionCode} was filled with 98.
        assertEquals("Version 98 is too old", serverDownMessage(
                "{\"serverAvailable\":true,\"minSupportedAndroidVersion\":99,"
                        + "\"androidVersionUnsupportedMessage\":\"Version {currentVersionCode} is too old\"}"));
    }

    /** Launches the app with this server status and returns the message ServerDownActivity shows. */
    private String serverDownMessage(String status) {
        run.server.answer("GET", "/serverstatus", status);
        // AppRun.exits is static, so a snapshot is taken and the launch must raise it by exactly
        // one.
        int exits = AppRun.exits;
        SplashActivity splash = AppRun.launch(SplashActivity.class, launcher());
        Intent[] relaunch = new Intent[1];
        // The lambda can't assign a local, so the started intent is kept in a one-slot array.
        AppRun.waitUntil(() -> (relaunch[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(exits + 1, AppRun.exits);
        assertEquals(SplashActivity.class.getName(), relaunch[0].getComponent().getClassName());
        // The relaunch targets SplashActivity again, tagged with purpose server_check.
        assertEquals("server_check", relaunch[0].getStringExtra("purpose"));

        // Its own status check may relaunch once more (the process would have ended): find the forward.
        SplashActivity again = AppRun.launch(SplashActivity.class, relaunch[0]);
        // Every started intent is drained and the ServerDownActivity one is kept, so a further
        // relaunch can't hide it.
        Intent down = null;
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            if (ServerDownActivity.class.getName().equals(next.getComponent().getClassName())) down = next;
        }
        assertNotNull(down);
        assertTrue(again.isFinishing());
        ServerDownActivity screen = AppRun.launch(ServerDownActivity.class, down);
        // Lets the screen finish its own loading before its footer is read.
        run.settle();
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // Relaunches after the forward: the process would have ended before them.
        }
        // The footer holds the server's message for either case.
        return ((TextView) screen.findViewById(R.id.footerTextView)).getText().toString();
    }

    // J0.4
    @Test
    public void firstRunChoosesHindiPostsItAndOpensHome() {
        // Signed in, but with no language persisted, so the splash leads to
        // SelectLanguageActivity.
        run.signedIn();
        SplashActivity splash = AppRun.launch(SplashActivity.class, launcher());
        Activity language = AppRun.follow(splash);
        assertTrue(language instanceof SelectLanguageActivity);

        // The second option posts "hi", with empty username and name, as the body check below
        // shows.
        language.findViewById(R.id.language_option_2).performClick();
        language.findViewById(R.id.saveButton).performClick();
        // Saving asks for confirmation; Home starts only after the dialog is confirmed.
        AppRun.confirmDialog();
        Activity home = AppRun.follow(language);

        assertTrue(home instanceof HomeActivity);
        List<Recorded> posts = run.server.requests("POST", "/v1.0/user/me");
        assertEquals(1, posts.size());
        assertEquals("{\"username\":\"\",\"name\":\"\",\"languagePreference\":\"hi\"}", posts.get(0).body);
        assertTrue(LocaleHelper.isLanguageSet(home));
        // The lobby is then fetched in the chosen language, in the /hi/ path.
        AppRun.waitUntil(() -> !run.server.requests("GET", "/v1.0/mini-tournament/hi/lobby").isEmpty());
    }

    // J1.1, J1.8; the banners may come after the lobby's cards, and still show in its first row
    @Test
    public void homeListsMiniTournamentsAndACardOpensItsDetails() {
        // Holding the banner reply makes the lobby's cards arrive first, so the test can see
        // banners added late.
        run.server.hold("GET", "/v1.0/banner/en");
        HomeActivity home = run.startToHome();
        RecyclerView list = home.findViewById(R.id.tournamentsRecyclerView);
        AppRun.waitUntil(() -> card(list, "General Knowledge") != null);
        // No banner text while the reply is held.
        assertTrue(texts(list, R.id.contentTextView).isEmpty());
        run.server.release("GET", "/v1.0/banner/en");
        AppRun.waitUntil(() -> !texts(list, R.id.contentTextView).isEmpty());

        assertTrue(texts(list, R.id.contentTextView).get(0).startsWith("Weekend mega quiz"));
        RecyclerView pinned = list.findViewById(R.id.pinnedRecyclerView);
        // The pinned card shows only in the pinned row; cardNames below leaves it out.
        assertEquals(List.of("Cricket Classic"), texts(pinned, R.id.nameTextView));
        // Upcoming first, then the ones that have started; the pinned one only in its row.
        assertEquals(List.of("Bollywood Beats", "General Knowledge"), cardNames(list));

        View upcoming = card(list, "Bollywood Beats");
        // The upcoming card shows registration open, "starts in" and a running countdown. The
        // started one shows relive open, its start time and no countdown.
        assertCard(upcoming, R.string.tournament_reg_open, R.string.starts_in, View.VISIBLE);
        assertCard(card(list, "General Knowledge"), R.string.tournament_relive_open, R.string.start_time, View.GONE);

        upcoming.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(MiniTournamentDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The card passes its id as a long extra; -1 is only the default for a missing extra.
        assertEquals(12L, details.getLongExtra("tournamentId", -1));
        AppRun.launch(MiniTournamentDetailsActivity.class, details);
        AppRun.waitUntil(() -> !run.server.requests("GET", "/v1.0/mini-tournament/en/12").isEmpty());
    }

    // J1.1: Home made again (as a change of language does) loads the user's tournaments again,
    // and the lobbies' lists keep each of them once.
    @Test
    public void homeMadeAgainKeepsEachOfTheUsersTournamentsOnce() {
        // The user's own lists each hold one tournament, a mini (85) and an on-tournament (84).
        run.server.answer("GET", "/v1.0/user/me/mini-tournaments/en", "{\"success\":true,\"tournaments\":["
                + "{\"mtid\":85,\"name\":\"Next Quiz\",\"startTime\":{{now+7200000}},\"endTime\":{{now+7500000}}}]}");
        run.server.answer("GET", "/v1.0/user/me/on-tournaments/en", "{\"success\":true,\"tournaments\":["
                + "{\"otid\":84,\"name\":\"Soon\",\"startTime\":{{now+3600000}},\"registrationCloseTime\":{{now+18000000}},\"endTime\":{{now+21600000}}}]}");
        HomeActivity home = run.startToHome();
        // A second Home from the same intent loads both lists again, which the wait below counts
        // as two requests each.
        AppRun.launch(HomeActivity.class, home.getIntent());
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/user/me/mini-tournaments/en").size() == 2
                && run.server.requests("GET", "/v1.0/user/me/on-tournaments/en").size() == 2);
        run.settle();
        // After two loads, each lobby list still holds the one tournament, not two copies.
        assertEquals(1, Globals.myMiniTournamentListForLobby.size());
        assertEquals(1, Globals.myOnTournamentListForLobby.size());
    }

    // J1.9
    @Test
    public void secondTabListsOnTournamentsAndACardOpensItsDetails() {
        HomeActivity home = run.startToHome();
        home.findViewById(R.id.bottomNavButtonTwo).performClick();
        // Runs the main looper so the tab switch takes effect before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.tournamentsRecyclerView);
        AppRun.waitUntil(() -> card(list, "History Hunt") != null);

        assertEquals(List.of("Science Marathon", "History Hunt"), cardNames(list));
        View open = card(list, "Science Marathon");
        // The open tournament counts down to its end ("ends in"); the upcoming one counts down to
        // its start.
        assertCard(open, R.string.tournament_reg_open, R.string.ends_in, View.VISIBLE);
        assertCard(card(list, "History Hunt"), R.string.upcoming, R.string.starts_in, View.VISIBLE);

        open.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(OnTournamentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(21L, details.getLongExtra("tournamentId", -1));
        AppRun.launch(OnTournamentDetailsActivity.class, details);
        AppRun.waitUntil(() -> !run.server.requests("GET", "/v1.0/on-tournament/en/21").isEmpty());
    }

    // J1.9 with slip 5: the tab shows the list Home fetched before; the tab's own refresh fails
    // and the clock changes, so the lobby is rebuilt from what the tab kept.
    @Test
    public void secondTabKeepsHomesListWhenItsRefreshFails() {
        HomeActivity home = run.startToHome();
        // Home's own fetch has filled the on-tournament list with two entries before the lobby
        // answer is changed to fail.
        AppRun.waitUntil(() -> Globals.onTournamentMinArrayList.size() == 2);
        run.server.answer("GET", "/v1.0/on-tournament/en/lobby", "{\"success\":false,\"error\":\"busy\"}");
        home.findViewById(R.id.bottomNavButtonTwo).performClick();
        // The second lobby request is the tab's own refresh, which now gets success false.
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/on-tournament/en/lobby").size() == 2);
        run.settle();

        // The number of /timestamp requests is noted, and the time-change broadcast must add
        // exactly five more.
        int syncs = run.server.requests("GET", "/timestamp").size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppRun.waitUntil(() -> run.server.requests("GET", "/timestamp").size() == syncs + 5);
        run.settle();

        RecyclerView list = home.findViewById(R.id.tournamentsRecyclerView);
        // Both cards are still shown and the empty-state layout stays gone, so the failed refresh
        // did not wipe the list.
        assertEquals(List.of("Science Marathon", "History Hunt"), cardNames(list));
        assertEquals(View.GONE, home.findViewById(R.id.nothingToShowRelativeLayout).getVisibility());
    }

    // J1.8: each card past its start keeps one timer for its phase, however often the lobby is
    // rebuilt; once the cards end, no timer left from an earlier build refreshes the lists
    @Test
    public void endedCardsLeaveNoTimersOfEarlierBuilds() {
        // Both tournaments began a minute ago and end in a minute; one is pinned.
        run.server.answer("GET", "/v1.0/mini-tournament/en/lobby", "{\"success\": true, \"tournaments\": ["
                + "{\"mtid\": 31, \"name\": \"Pinned Final\", \"startTime\": {{now-60000}}, \"endTime\": {{now+60000}}, \"isPinned\": true},"
                + "{\"mtid\": 32, \"name\": \"Last Round\", \"startTime\": {{now-60000}}, \"endTime\": {{now+60000}}}]}");
        HomeActivity home = run.startToHome();
        RecyclerView list = home.findViewById(R.id.tournamentsRecyclerView);
        AppRun.waitUntil(() -> card(list, "Last Round") != null);
        run.syncClock();
        Screens.idle(50);
        RecyclerView pinned = list.findViewById(R.id.pinnedRecyclerView);
        assertEquals(List.of("Pinned Final"), texts(pinned, R.id.nameTextView));
        // Counters start after the first build settles, so only later full refreshes are counted.
        int[] lobby = refreshes(list), row = refreshes(pinned);

        // Moving the server clock 61000 ms passes both ends (now+60000). Once synced, the ended
        // pinned card appears among the lobby's own cards too.
        run.server.advanceClock(61000);
        run.syncClock();
        Screens.idle(50);
        assertEquals(List.of("Pinned Final", "Last Round"), cardNames(list));
        int lobbyBuilt = lobby[0], rowBuilt = row[0];
        // 125 s of looper time lets any timer left from an earlier build fire. The lobby gets no
        // further full refresh, and the pinned row gets exactly one.
        Screens.idle(125000);
        assertEquals(lobbyBuilt, lobby[0]);
        // The holder that showed the pinned card, out of its row now, ends its one timer.
        assertEquals(rowBuilt + 1, row[0]);
    }

    // J1.8: a pinned card that ends while it is shown gives its start time, as the lobby's cards do
    @Test
    public void pinnedCardThatEndsShowsItsStartTime() throws InterruptedException {
        run.server.answer("GET", "/v1.0/mini-tournament/en/lobby", "{\"success\": true, \"tournaments\": ["
                + "{\"mtid\": 31, \"name\": \"Pinned Final\", \"startTime\": {{now-60000}}, \"endTime\": {{now+60000}}, \"isPinned\": true}]}");
        HomeActivity home = run.startToHome();
        RecyclerView list = home.findViewById(R.id.tournamentsRecyclerView);
        AppRun.waitUntil(() -> list.findViewById(R.id.pinnedRecyclerView) != null
                && card(list.findViewById(R.id.pinnedRecyclerView), "Pinned Final") != null);
        RecyclerView pinned = list.findViewById(R.id.pinnedRecyclerView);
        // The end is taken from the server's start, matching the {{now+60000}} in the answer.
        long end = run.server.startedAt() + 60000;
        // Moves the clock to 8 s before the end. For example, if 20000 ms have passed since the
        // start, it advances by 60000 − 8000 − 20000 = 32000.
        run.server.advanceClock(end - 8000 - run.server.now());
        run.syncClock();
        Screens.idle(50);
        // Even before its end, the card already shows the expired label, "ended on" and no
        // countdown.
        assertCard(card(pinned, "Pinned Final"), R.string.tournament_exp, R.string.ended_on, View.GONE);

        while (BriririaClock.getCurrentTimestamp() <= end) Thread.sleep(100);
        // 9 s of looper time lets the card's timer fire after the end.
        Screens.idle(9000);
        assertEquals(home.getString(R.string.start_time), text(card(pinned, "Pinned Final"), R.id.tournamentTimeLabel));
    }

    /** Counts the full refreshes of the list's adapter from now on. */
    private static int[] refreshes(RecyclerView list) {
        // A one-slot array so the observer can count while the caller reads the same array.
        int[] count = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                count[0]++;
            }
        });
        return count;
    }

    private static void assertCard(View card, int state, int timeLabel, int countdownVisibility) {
        assertEquals(card.getContext().getString(state), text(card, R.id.infoTextView));
        assertEquals(card.getContext().getString(timeLabel), text(card, R.id.tournamentTimeLabel));
        assertEquals(countdownVisibility, card.findViewById(R.id.timerLinearLayout).getVisibility());
    }

    /** The lobby's own cards (not those in the pinned row), top to bottom. */
    private static List<String> cardNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only children currently attached are read, so rows off screen or not yet laid out are
        // missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameTextView);
            if (name != null && list.getChildAt(i).findViewById(R.id.pinnedRecyclerView) == null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View card(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView nameView = child.findViewById(R.id.nameTextView);
            // Returns null when no matching child is attached, which lets waitUntil poll for a
            // card to appear.
            if (nameView != null && child.findViewById(R.id.pinnedRecyclerView) == null
                    && name.equals(nameView.getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /** Texts of every view with this id under the given view. */
    private static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        // The root itself counts, then every child subtree in order.
        if (root.getId() == id && root instanceof TextView) found.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }
}
