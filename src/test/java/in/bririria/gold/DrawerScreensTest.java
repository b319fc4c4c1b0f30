/*
 * Robolectric tests for the overall leaderboard and how-to-play screens opened from Home's drawer,
 * and for the what's-new pages Home opens by itself. setUp only creates the app and its server,
 * and each test then picks startToHome or startToHomeWhatsNewSeen, because what's new depends on
 * that choice. The leaderboard test checks the leaderboard reply the server gives without being
 * told, then registers a two-player reply and opens the screen again. startedHowToPlay drains the
 * application's queue of started intents to find the one for how to play.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.idle;
import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.HowToPlayActivity;
import in.bririria.gold.activities.tournaments.OverallLeaderBoardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The overall leaderboard, how to play and what's new (INVENTORY J2.10, J2.12), from Home. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Home is not reached here, because whatsNewShowsOnce must start from the state in which
        // what's new has not been seen.
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Sorted by coins earned; equal coins share a rank; the podium needs three players. */
    @Test
    public void overallLeaderboardShowsThePodiumAndTheRest() {
        // No leaderboard reply is registered before this point, so the expected names and amounts
        // are what the server returns by default.
        HomeActivity home = run.startToHomeWhatsNewSeen();
        OverallLeaderBoardActivity board = Screens.fromDrawer(home, R.string.menu_5, OverallLeaderBoardActivity.class);
        RecyclerView list = board.findViewById(R.id.leaderBoardRecyclerView);
        AppRun.waitUntil(() -> list.getAdapter() != null);
        idle(50);

        assertEquals(View.VISIBLE, board.findViewById(R.id.topperLayout).getVisibility());
        assertEquals("meera", text(board, R.id.positionOneTextView));
        // Coin amounts are shown shortened, as in 12.8K.
        assertEquals("12.8K", text(board, R.id.positionOnePrizeTextView));
        assertEquals("ravi", text(board, R.id.positionSecondTextView));
        assertEquals("4.5K", text(board, R.id.positionSecondPrizeTextView));
        assertEquals("tara", text(board, R.id.positionThreeTextView));
        assertEquals(3, list.getAdapter().getItemCount());
        // The list continues after the podium, so its first row has rank 3.
        assertRow(list, 0, "3", "asha");
        assertRow(list, 1, "4", "kabir");
        assertRow(list, 2, "5", "dev");
        assertEquals("₹ 50", text(list.getChildAt(2), R.id.moneyTextView));

        // The two players arrive with fewer coins first; the screen ranks them by coins.
        run.server.answer("GET", "/v1.0/leaderboard/-1", "{\"success\":true,\"leaderboard\":["
                + "{\"uid\":2,\"username\":\"ravi\",\"coinsEarned\":300},{\"uid\":3,\"username\":\"meera\",\"coinsEarned\":900}]}");
        OverallLeaderBoardActivity two = Screens.fromDrawer(home, R.string.menu_5, OverallLeaderBoardActivity.class);
        RecyclerView twoList = two.findViewById(R.id.leaderBoardRecyclerView);
        AppRun.waitUntil(() -> twoList.getAdapter() != null);
        idle(50);
        // With only two players the podium is hidden and both go in the list.
        assertEquals(View.GONE, two.findViewById(R.id.topperLayout).getVisibility());
        assertRow(twoList, 0, "1", "meera");
        assertRow(twoList, 1, "2", "ravi");
    }

    @Test
    public void howToPlayFromTheDrawerShowsEveryPage() {
        HomeActivity home = run.startToHomeWhatsNewSeen();
        HowToPlayActivity howTo = Screens.fromDrawer(home, R.string.menu_8, HowToPlayActivity.class);
        ViewPager pages = howTo.findViewById(R.id.pager);
        // The drawer's how to play has nine pages.
        assertEquals(9, pages.getAdapter().getCount());
        assertEquals(howTo.getString(R.string.skip), text(howTo, R.id.skipTextView));
        // Only the last page, index 8, turns skip into close.
        pages.setCurrentItem(8);
        idle(50);
        assertEquals(howTo.getString(R.string.close), text(howTo, R.id.skipTextView));
        howTo.findViewById(R.id.skipTextView).performClick();
        assertTrue(howTo.isFinishing());
    }

    /** Home shows the two what's-new pages on its first showing, and not again. */
    @Test
    public void whatsNewShowsOnce() {
        // Starting without marking what's new seen makes Home open it.
        run.startToHome();
        Intent shown = startedHowToPlay();
        assertTrue(shown.getBooleanExtra("WHATS_NEW", false));
        HowToPlayActivity whatsNew = AppRun.launch(HowToPlayActivity.class, shown);
        ViewPager pages = whatsNew.findViewById(R.id.pager);
        // What's new has only two pages, so page 1 is already the last.
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        idle(50);
        assertEquals(whatsNew.getString(R.string.close), text(whatsNew, R.id.skipTextView));
        whatsNew.findViewById(R.id.skipTextView).performClick();
        assertTrue(whatsNew.isFinishing());

        // Clears the started intents, so the check below sees only what the second start opens.
        AppRun.dropStarted();
        run.startToHome();
        // On the second start Home does not open what's new.
        assertEquals(null, startedHowToPlay());
    }

    private static Intent startedHowToPlay() {
        Intent next;
        // Each intent the loop reads is removed from the queue, so later calls only see intents
        // started after it; it returns null once the queue is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(HowToPlayActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    private static void assertRow(RecyclerView list, int position, String rank, String name) {
        // Reads the child at that index, so the rows must already be laid out in order from the
        // top.
        View row = list.getChildAt(position);
        assertEquals(rank, text(row, R.id.rankTextView));
        assertEquals(name, text(row, R.id.nameTextView));
    }
}
