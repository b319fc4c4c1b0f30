/*
 * Checks Home's side drawer and its Back handling. One test opens the drawer, taps each row in a
 * table, and checks which activity class starts. It then shows that the row for the current screen
 * starts nothing. Another answers the profile with a new user and checks that the drawer drops one
 * row. The last checks that Back asks before leaving and that confirming finishes Home and bumps
 * AppRun.exits by one.
 */
package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import in.bririria.gold.activities.HelpDeskActivity;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.HowToPlayActivity;
import in.bririria.gold.activities.MoreMenuItemsActivity;
import in.bririria.gold.activities.questionFactory.QuestionFactoryActivity;
import in.bririria.gold.activities.tournaments.MyTournamentsActivity;
import in.bririria.gold.activities.tournaments.OverallLeaderBoardActivity;
import in.bririria.gold.activities.user.UserProfileActivity;
import in.bririria.gold.activities.user.UserReferralActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.dialogs.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J1.2: Home's drawer and Back on Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Called before any activity is launched, so its setting is already in place when
        // startToHome runs.
        AppRun.pastFirstRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void eachRowOpensItsScreen() {
        HomeActivity home = run.startToHome();
        // The drawer is opened through its menu button first, as a user would, before any row is
        // tapped.
        home.findViewById(R.id.menuImageView).performClick();

        Object[][] rows = {
                {R.string.menu_2, UserProfileActivity.class},
                {R.string.menu_3, UserCoinsActivity.class},
                {R.string.menu_11, MyTournamentsActivity.class},
                {R.string.menu_4, QuestionFactoryActivity.class},
                {R.string.menu_5, OverallLeaderBoardActivity.class},
                {R.string.menu_7, UserReferralActivity.class},
                {R.string.menu_8, HowToPlayActivity.class},
                {R.string.menu_9, HelpDeskActivity.class},
                {R.string.menu_10, MoreMenuItemsActivity.class},
        };
        for (Object[] row : rows) {
            Screens.tapDrawerRow(home, (Integer) row[0]);
            // The row's own title is the failure message, so a wrong screen names the row that
            // caused it.
            assertEquals(home.getString((Integer) row[0]), ((Class<?>) row[1]).getName(),
                    Screens.nextStarted(home).getComponent().getClassName());
        }
        // Tapping the current screen's row starts nothing and leaves Home running.
        Screens.tapDrawerRow(home, R.string.menu_1);
        assertNull(Screens.nextStarted(home));
        assertFalse(home.isFinishing());
    }

    @Test
    public void newUserHasNoQuestionFactoryRow() {
        // A profile with isNewUser true replaces the default answer before Home loads it.
        run.server.answer("GET", "/v1.0/user/me", "{\"success\": true, \"uid\": 1002, \"username\": \"ravi\","
                + " \"languagePreference\": \"en\", \"isNewUser\": true, \"tickets\": 0, \"createdOn\": 1700000000000,"
                + " \"lastTncAcceptTimestamp\": {{now}}}");
        HomeActivity home = run.startToHome();
        List<String> titles = Screens.drawerTitles(home);
        // The count pins the whole drawer, so an extra or missing row also fails, not only the
        // question factory row.
        assertEquals(11, titles.size());
        assertFalse(titles.contains(home.getString(R.string.menu_4)));
        assertTrue(titles.contains(home.getString(R.string.menu_5)));
    }

    @Test
    public void backAsksBeforeLeaving() {
        HomeActivity home = run.startToHome();
        home.onBackPressed();
        CustomDialog ask = AppRun.waitForDialog(CustomDialog.class);
        assertEquals(home.getString(R.string.exit_app), Screens.text(ask, R.id.dailog_message));
        // The negative button dismisses the prompt and keeps Home open.
        ask.findViewById(R.id.dialog_btn_neg).performClick();
        assertFalse(ask.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ask = AppRun.waitForDialog(CustomDialog.class);
        // The counter is read just before confirming, so the check below proves one exit per
        // confirmation.
        int exits = AppRun.exits;
        try {
            // The confirm path may throw SecurityException here; it is caught so the finishing and
            // exit checks still run.
            ask.findViewById(R.id.dialog_btn_pos).performClick();
        } catch (SecurityException expected) {
        }
        assertTrue(home.isFinishing());
        assertEquals(exits + 1, AppRun.exits);
    }
}
