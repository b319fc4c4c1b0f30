/*
 * Checks the my-tournaments screen under Robolectric against the scripted server in AppRun. Each
 * test gets a fresh run, scripts answers for the user's mini-tournament and on-tournament list
 * endpoints, opens the screen and waits on the background loads. It then checks the rendered
 * cards, the tab pager, the intents a card tap starts, an empty refetch, a failed load after
 * leaving, and the bottom bar after recreation. Tournament times in the answers are offsets from
 * now in milliseconds, so each card's state depends on the moment of the run.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.idle;
import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.MyTournamentsActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;
import in.bririria.gold.fragments.MyMiniTournamentsFragment;
import in.bririria.gold.fragments.MyOnTournamentsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** My tournaments from the drawer (INVENTORY J2.9): both tabs, each card's state, a card opens its details. */
@RunWith(RobolectricTestRunner.class)
public class MyTournamentsTest {

    /**
     * Replaced before each test; every scripted answer, held request and request count goes
     * through its server.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // A new run per test, so answers and request logs from one test never reach the next.
        run = new AppRun();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the next test starts from a clean run.
        run.stop();
    }

    /**
     * An on-tournament card goes from upcoming, to attempts open (counting down to the close of
     * registrations), to registrations closed until its end, to played.
     */
    @Test
    public void myTournamentsListBothTabsAndOpenDetails() {
        // Home is reached first because the screen under test is opened from its drawer.
        HomeActivity home = run.startToHomeWhatsNewSeen();
        // Two minis, listed past first: one began 2 h ago (now − 7200000) and ended 5 min later
        // (7200000 − 6900000 = 300000 ms), one starts in 2 h. The asserts below expect the
        // upcoming one on top, so the list must be reordered.
        run.server.answer("GET", "/v1.0/user/me/mini-tournaments/en", "{\"success\":true,\"tournaments\":["
                + "{\"mtid\":86,\"name\":\"Past Quiz\",\"startTime\":{{now-7200000}},\"endTime\":{{now-6900000}}},"
                + "{\"mtid\":85,\"name\":\"Next Quiz\",\"startTime\":{{now+7200000}},\"endTime\":{{now+7500000}},\"entryFee\":50}]}");
        // One on-tournament per state, shuffled. Over ended 2 h ago. Closed shut registrations 1 h
        // ago and ends in 1 h. Soon starts in 1 h. Open began 1 h ago with registrations open 2
        // more hours. The expected order is Open, Soon, Closed, Over.
        run.server.answer("GET", "/v1.0/user/me/on-tournaments/en", "{\"success\":true,\"tournaments\":["
                + "{\"otid\":83,\"name\":\"Over\",\"startTime\":{{now-18000000}},\"registrationCloseTime\":{{now-10800000}},\"endTime\":{{now-7200000}}},"
                + "{\"otid\":82,\"name\":\"Closed\",\"startTime\":{{now-10800000}},\"registrationCloseTime\":{{now-3600000}},\"endTime\":{{now+3600000}}},"
                + "{\"otid\":84,\"name\":\"Soon\",\"startTime\":{{now+3600000}},\"registrationCloseTime\":{{now+18000000}},\"endTime\":{{now+21600000}}},"
                + "{\"otid\":81,\"name\":\"Open\",\"startTime\":{{now-3600000}},\"registrationCloseTime\":{{now+7200000}},\"endTime\":{{now+10800000}}}]}");

        // Pins the entry's place in the drawer (fifth, index 4) as well as its label.
        assertEquals(home.getString(R.string.menu_11), Screens.drawerTitles(home).get(4));
        MyTournamentsActivity mine = Screens.fromDrawer(home, R.string.menu_11, MyTournamentsActivity.class);
        // The on-tab fragment may have no view yet, hence its null check before any adapter is
        // read. Counts of 4 and 2 match the two scripted answers, so both loads have landed.
        AppRun.waitUntil(() -> list(mine, MyOnTournamentsFragment.class) != null
                && list(mine, MyOnTournamentsFragment.class).getAdapter().getItemCount() == 4
                && list(mine, MyMiniTournamentsFragment.class).getAdapter().getItemCount() == 2);
        // A short idle lets the lists lay out their rows before cards are read.
        idle(50);

        RecyclerView minis = list(mine, MyMiniTournamentsFragment.class);
        // The upcoming mini shows as registered with a start countdown; the past one shows as
        // played with its start time.
        assertCard(minis, 0, "Next Quiz", R.string.tournament_registered, R.string.starts_in);
        assertCard(minis, 1, "Past Quiz", R.string.tournament_already_played, R.string.start_time);
        // Tapping the first mini card must start its details with mtid 85 as a long extra; 0 is
        // only the default when the extra is absent.
        Screens.scrolledTo(minis, 0).findViewById(R.id.rootFrameLayout).performClick();
        Intent details = shadowOf(mine).getNextStartedActivity();
        assertEquals(MiniTournamentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(85L, details.getLongExtra("tournamentId", 0));

        // The second bottom button moves the pager to page 1, the on-tournament tab; 500 ms gives
        // the page change time to finish.
        mine.findViewById(R.id.bottomNavButtonTwo).performClick();
        idle(500);
        assertEquals(1, ((ViewPager) mine.findViewById(R.id.myTournamentPager)).getCurrentItem());
        RecyclerView ons = list(mine, MyOnTournamentsFragment.class);
        // Each state pairs with its time label: open counts down to the end, upcoming to the
        // start, closed shows the end time, played shows when it ended.
        assertCard(ons, 0, "Open", R.string.tournament_attempts_open, R.string.ends_in);
        assertCard(ons, 1, "Soon", R.string.upcoming, R.string.starts_in);
        assertCard(ons, 2, "Closed", R.string.registrations_closed, R.string.end_time);
        assertCard(ons, 3, "Over", R.string.tournament_already_played, R.string.ended_on);
        // The third card is Closed, so the started details must carry otid 82.
        Screens.scrolledTo(ons, 2).findViewById(R.id.rootFrameLayout).performClick();
        details = shadowOf(mine).getNextStartedActivity();
        assertEquals(OnTournamentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(82L, details.getLongExtra("tournamentId", 0));
    }

    /** A refetch that finds no tournaments empties each tab's list, after a load that had some. */
    @Test
    public void aRefetchWithNoTournamentsEmptiesTheTabs() {
        HomeActivity home = run.startToHomeWhatsNewSeen();
        // One item per list, so the later empty answers have something to clear.
        run.server.answer("GET", "/v1.0/user/me/mini-tournaments/en", "{\"success\":true,\"tournaments\":["
                + "{\"mtid\":86,\"name\":\"Past Quiz\",\"startTime\":{{now-7200000}},\"endTime\":{{now-6900000}}}]}");
        run.server.answer("GET", "/v1.0/user/me/on-tournaments/en", "{\"success\":true,\"tournaments\":["
                + "{\"otid\":83,\"name\":\"Over\",\"startTime\":{{now-18000000}},\"registrationCloseTime\":{{now-10800000}},\"endTime\":{{now-7200000}}}]}");
        MyTournamentsActivity mine = Screens.fromDrawer(home, R.string.menu_11, MyTournamentsActivity.class);
        AppRun.waitUntil(() -> list(mine, MyOnTournamentsFragment.class) != null
                && list(mine, MyOnTournamentsFragment.class).getAdapter().getItemCount() == 1
                && list(mine, MyMiniTournamentsFragment.class).getAdapter().getItemCount() == 1);

        // Both endpoints are re-scripted to empty lists before the fetch is asked for again.
        run.server.answer("GET", "/v1.0/user/me/mini-tournaments/en", "{\"success\":true,\"tournaments\":[]}");
        run.server.answer("GET", "/v1.0/user/me/on-tournaments/en", "{\"success\":true,\"tournaments\":[]}");
        // Request count before the refetch; the wait below needs exactly two more.
        int asked = asked();
        // Calls each tab's own fetch directly rather than through the UI; the fragment manager
        // holds both pager pages.
        for (Fragment f : mine.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyMiniTournamentsFragment) ((MyMiniTournamentsFragment) f).getTournamentsDetails();
            if (f instanceof MyOnTournamentsFragment) ((MyOnTournamentsFragment) f).getTournamentsDetails();
        }
        // Two new requests, one per tab, show that both refetches reached the server.
        AppRun.waitUntil(() -> asked() == asked + 2);
        // Lets the empty answers be delivered and the adapters updated before counting.
        run.settle();

        assertEquals(0, list(mine, MyMiniTournamentsFragment.class).getAdapter().getItemCount());
        assertEquals(0, list(mine, MyOnTournamentsFragment.class).getAdapter().getItemCount());
    }

    /** The user leaves before the lists come back unreadable: a message, and no crash. */
    @Test
    public void leavingBeforeAFailedLoadIsNoCrash() {
        HomeActivity home = run.startToHomeWhatsNewSeen();
        // Held requests stay unanswered until released, so the screen can be closed while both
        // loads are still in flight.
        run.server.hold("GET", "/v1.0/user/me/mini-tournaments/en");
        run.server.hold("GET", "/v1.0/user/me/on-tournaments/en");
        // A number where a list belongs makes both answers unreadable once released.
        run.server.answer("GET", "/v1.0/user/me/mini-tournaments/en", "{\"success\":true,\"tournaments\":5}");
        run.server.answer("GET", "/v1.0/user/me/on-tournaments/en", "{\"success\":true,\"tournaments\":5}");
        int asked = asked();
        MyTournamentsActivity mine = Screens.fromDrawer(home, R.string.menu_11, MyTournamentsActivity.class);
        // Both requests must have arrived before the screens close, so the failures come after the
        // user has left.
        AppRun.waitUntil(() -> asked() == asked + 2);

        AppRun.closeScreens();
        // Baseline toast count; toasts from earlier steps must not satisfy the wait.
        int toasts = ShadowToast.shownToastCount();
        run.server.release("GET", "/v1.0/user/me/mini-tournaments/en");
        run.server.release("GET", "/v1.0/user/me/on-tournaments/en");
        // One error toast per failed list, two in all, shown after the screen is gone.
        AppRun.waitUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals(mine.getString(R.string.error_occurred_loading), ShadowToast.getTextOfLatestToast());
    }

    /** How often the user's two lists have been asked for. */
    private int asked() {
        // Sums both endpoints; tests compare it before and after an action to detect new fetches.
        return run.server.requests("GET", "/v1.0/user/me/mini-tournaments/en").size()
                + run.server.requests("GET", "/v1.0/user/me/on-tournaments/en").size();
    }

    /** After a rotation the restored pages still slide the bottom bar away as the list scrolls. */
    @Test
    public void bottomBarFollowsTheListAfterTheScreenIsRecreated() {
        run.startToHomeWhatsNewSeen();
        StringBuilder minis = new StringBuilder();
        // Twelve minis, mtid 90 to 101 named Quiz 0 to Quiz 11, all starting in 2 h, so the list
        // has room to scroll 200 px.
        for (int i = 0; i < 12; i++) {
            minis.append(i == 0 ? "" : ",").append("{\"mtid\":").append(90 + i).append(",\"name\":\"Quiz ").append(i)
                    .append("\",\"startTime\":{{now+7200000}},\"endTime\":{{now+7500000}}}");
        }
        run.server.answer("GET", "/v1.0/user/me/mini-tournaments/en", "{\"success\":true,\"tournaments\":[" + minis + "]}");
        // Built with a controller rather than from the drawer, so the test can recreate it.
        ActivityController<MyTournamentsActivity> screen = Robolectric.buildActivity(MyTournamentsActivity.class).setup();
        // Rotated: the pages come back from the saved state.
        screen.recreate();
        MyTournamentsActivity mine = screen.get();
        AppRun.waitUntil(() -> list(mine, MyMiniTournamentsFragment.class) != null
                && list(mine, MyMiniTournamentsFragment.class).getAdapter().getItemCount() == 12);
        idle(50);
        // Scrolls the list built after recreation; the bar's reaction shows the restored page is
        // still wired to it.
        list(mine, MyMiniTournamentsFragment.class).scrollBy(0, 200);
        idle(500);
        View bar = mine.findViewById(R.id.bottomNavigationView);
        // A zero height would let the next check pass with no translation at all.
        assertTrue(bar.getHeight() > 0);
        // Slid fully away: moved down by exactly its own height, within half a pixel.
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0.5);
        // The test built this activity itself, so it also takes it through the rest of its
        // lifecycle.
        screen.pause().stop().destroy();
    }

    /**
     * Returns the list of the first fragment of that tab's class that has a view, or null while
     * none has one; the waits above poll on that null.
     */
    private static RecyclerView list(MyTournamentsActivity mine, Class<? extends Fragment> tab) {
        for (Fragment f : mine.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.myTournamentsRecyclerView);
        }
        return null;
    }

    /**
     * Scrolls the card into view first so its row exists, then checks the name and compares state
     * and time label with the string resources.
     */
    private static void assertCard(RecyclerView list, int position, String name, int state, int timeLabel) {
        View card = Screens.scrolledTo(list, position);
        assertEquals(name, text(card, R.id.nameTextView));
        assertEquals(list.getContext().getString(state), text(card, R.id.infoTextView));
        assertEquals(list.getContext().getString(timeLabel), text(card, R.id.tournamentTimeLabel));
    }
}
