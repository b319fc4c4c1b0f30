/*
 * Checks that a tapped notification, given as an intent to the splash with a numeric "type" extra
 * and its own data, leads Home to start the screen that type names. Screens.openNotification runs
 * the flow and returns the resulting Home. Each test then takes Home's next started intent and,
 * where shown, checks that nothing else started after it. Types 1, 8, 2, 3, 5 and 4 are covered.
 */
package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;
import in.bririria.gold.activities.user.UserReferralActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1.3: a tapped notification (its intent to the splash, with the extras it carries) opens the screen its type names. */
@RunWith(RobolectricTestRunner.class)
public class HomeNotificationTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        AppRun.pastFirstRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void miniTournamentNotificationOpensItsDetails() {
        // The tournament id arrives as a string extra and must reach the details screen as the
        // long extra "tournamentId".
        HomeActivity home = Screens.openNotification(run, new Intent().putExtra("type", 1).putExtra("mtid", "11"));
        Intent opened = Screens.nextStarted(home);
        assertEquals(MiniTournamentDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(11L, opened.getLongExtra("tournamentId", 0));
        // A second started intent would mean the notification opened more than one screen.
        assertNull(Screens.nextStarted(home));
    }

    @Test
    public void otherTypesOpenTheirScreens() {
        HomeActivity home = Screens.openNotification(run, new Intent().putExtra("type", 8).putExtra("otid", "21"));
        Intent opened = Screens.nextStarted(home);
        assertEquals(OnTournamentDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(21L, opened.getLongExtra("tournamentId", 0));

        // Each openNotification call in the same run yields a new Home for its own intent.
        home = Screens.openNotification(run, new Intent().putExtra("type", 2));
        assertEquals(UserCoinsActivity.class.getName(), Screens.nextStarted(home).getComponent().getClassName());

        home = Screens.openNotification(run, new Intent().putExtra("type", 3));
        assertEquals(UserReferralActivity.class.getName(), Screens.nextStarted(home).getComponent().getClassName());

        String url = run.server.base() + "/news/weekend.html";
        // Type 5 opens the carried URL as a plain VIEW intent rather than an in-app screen.
        home = Screens.openNotification(run, new Intent().putExtra("type", 5).putExtra("url", url));
        opened = Screens.nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertNull(Screens.nextStarted(home));
    }

    @Test
    public void storeNotificationOpensTheStoreAndNothingElse() {
        // A type-4 push carries only its type, and opens the store alone.
        HomeActivity home = Screens.openNotification(run, new Intent().putExtra("type", 4));
        Intent opened = Screens.nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The store link names a package that differs from the app's own code package; this is the
        // exact string expected.
        assertEquals("market://details?id=in.bririria.bririria", opened.getDataString());
        assertNull(Screens.nextStarted(home));
    }
}
