package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import in.bririria.gold.data.models.misc.DrawerMenuItem;
import in.bririria.gold.dialogs.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J1.2: Home's drawer and Back on Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        HomeScreens.pastFirstRun();
    }

    @After
    public void tearDown() {
        run.server.stop();
        HomeScreens.freshProcess();
    }

    @Test
    public void eachRowOpensItsScreen() {
        HomeActivity home = run.startToHome();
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
            HomeScreens.tapDrawerRow(home, (Integer) row[0]);
            assertEquals(home.getString((Integer) row[0]), ((Class<?>) row[1]).getName(),
                    HomeScreens.nextStarted(home).getComponent().getClassName());
        }
        HomeScreens.tapDrawerRow(home, R.string.menu_1);
        assertNull(HomeScreens.nextStarted(home));
        assertFalse(home.isFinishing());
    }

    @Test
    public void newUserHasNoQuestionFactoryRow() {
        run.server.answer("GET", "/v1.0/user/me", "{\"success\": true, \"uid\": 1002, \"username\": \"ravi\","
                + " \"languagePreference\": \"en\", \"isNewUser\": true, \"tickets\": 0, \"createdOn\": 1700000000000,"
                + " \"lastTncAcceptTimestamp\": {{now}}}");
        HomeActivity home = run.startToHome();
        List<String> titles = titles(home);
        assertEquals(11, titles.size());
        assertFalse(titles.contains(home.getString(R.string.menu_4)));
        assertTrue(titles.contains(home.getString(R.string.menu_5)));
    }

    @Test
    public void backAsksBeforeLeaving() {
        HomeActivity home = run.startToHome();
        home.onBackPressed();
        CustomDialog ask = HomeScreens.waitForDialog(CustomDialog.class);
        assertEquals(home.getString(R.string.exit_app), ((TextView) ask.findViewById(R.id.dailog_message)).getText().toString());
        ask.findViewById(R.id.dialog_btn_neg).performClick();
        assertFalse(ask.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ask = HomeScreens.waitForDialog(CustomDialog.class);
        int exits = AppRun.exits;
        try {
            ask.findViewById(R.id.dialog_btn_pos).performClick();
        } catch (SecurityException expected) {
        }
        assertTrue(home.isFinishing());
        assertEquals(exits + 1, AppRun.exits);
    }

    private static List<String> titles(HomeActivity home) {
        ListAdapter adapter = ((ListView) home.findViewById(R.id.navigationListView)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((DrawerMenuItem) adapter.getItem(i)).getTitle());
        return titles;
    }
}
