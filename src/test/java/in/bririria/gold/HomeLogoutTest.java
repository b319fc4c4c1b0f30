/*
 * Covers logging out from Home's drawer and what the next user sees on the same device. The first
 * test taps the logout row and checks that Home finishes and starts the splash. It then waits for
 * an empty push token to be posted and checks that user details, the Google account and the
 * language choice are all cleared. The second test loads one user with tournaments and a coupon,
 * logs out, and signs in a second user through the splash and language screens. It asserts that
 * only the second user's coupon and tournaments appear, which checks that static state such as the
 * Globals sets is reset.
 */
package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.dialogs.OfferDialog;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.LocaleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1.6: logout from Home's drawer, and the next user who signs in on the same device. */
@RunWith(RobolectricTestRunner.class)
public class HomeLogoutTest {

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
    public void logoutEndsTheSessionAndShowsTheSignIn() {
        HomeActivity home = run.startToHome();
        // menu_13 is the logout row.
        Screens.tapDrawerRow(home, R.string.menu_13);

        Intent next = Screens.nextStarted(home);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The token clear is posted in the background, so the test polls the recorded requests for
        // a body with an empty token.
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/androidToken").stream()
                .anyMatch(r -> r.body.contains("\"token\":\"\"")));
        BriririaApplication application = (BriririaApplication) RuntimeEnvironment.getApplication();
        assertNull(application.userDetails);
        assertNull(GoogleSignIn.getLastSignedInAccount(application));
        assertFalse(LocaleHelper.isLanguageSet(application));

        // Launching the splash with the very intent Home started reproduces what the user lands
        // on.
        SplashActivity splash = AppRun.launch(SplashActivity.class, next);
        View signInOptions = splash.findViewById(R.id.signInOptions);
        AppRun.waitUntil(() -> signInOptions.getVisibility() == View.VISIBLE);
        // With the session gone, the splash must show its sign-in options and start nothing by
        // itself.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void nextUserSeesNoneOfThePreviousUsersData() {
        // Asha, an inactive insured user, played a quiz that has left the lobby and has a coupon.
        run.server.answer("GET", "/v1.0/user/me", user(1001, "asha"));
        run.server.answer("GET", "/v1.0/user/me/mini-tournaments/en", "{\"success\": true, \"tournaments\": ["
                + "{\"mtid\": 14, \"name\": \"Asha Old Quiz\", \"startTime\": {{now-86400000}}, \"endTime\": {{now-86100000}},"
                + " \"entryFee\": 0, \"basePotSize\": 100, \"numRegistrations\": 30, \"topic\": 1, \"isGold\": false, \"assetsUrl\": \"\"}]}");
        run.server.answer("GET", "/v1.0/user/me/on-tournaments/en", onTournaments(23, "Asha Old Marathon"));
        run.server.answer("GET", "/v1.0/user/me/coupons/en", coupons("ASHA50"));
        HomeActivity home = run.startToHome();
        // These static sets record the first user's tournaments, so they are filled before logout
        // to test the reset later.
        AppRun.waitUntil(() -> Globals.myMiniTournamentsSet.contains(14L) && Globals.myOnTournamentsSet.contains(23L));
        OfferDialog offer = AppRun.waitForDialog(OfferDialog.class);
        assertEquals("Use code ASHA50", ((TextView) offer.findViewById(R.id.couponTextView)).getText().toString());
        // The offer is dismissed so the drawer tap below reaches Home.
        offer.findViewById(R.id.cancelButton).performClick();
        Screens.tapDrawerRow(home, R.string.menu_13);
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/androidToken").stream()
                .anyMatch(r -> r.body.contains("\"token\":\"\"")));

        // Ravi, also inactive and insured, signs in on the same device and chooses English.
        run.server.answer("GET", "/v1.0/user/me", user(1002, "ravi"));
        run.server.answer("GET", "/v1.0/user/me/mini-tournaments/en", "{\"success\": true, \"tournaments\": []}");
        run.server.answer("GET", "/v1.0/user/me/on-tournaments/en", onTournaments(24, "Ravi Marathon"));
        run.server.answer("GET", "/v1.0/on-tournament/en/lobby", "{\"success\": true, \"tournaments\": []}");
        run.server.answer("GET", "/v1.0/user/me/coupons/en", coupons("RAVI20"));
        // Sets the account and ID token the Google sign-in flow hands back next.
        GoogleSignIn.setChosenAccount("ravi@example.com", "google-id-token-ravi");
        SplashActivity splash = (SplashActivity) AppRun.follow(home);
        View signInOptions = splash.findViewById(R.id.signInOptions);
        AppRun.waitUntil(() -> signInOptions.getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.googleSignInButton).performClick();
        // The sign-in screen is started for a result; feeding RESULT_OK back with that same intent
        // completes the sign-in without a real account picker.
        Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Activity language = AppRun.follow(splash);
        // Picking the first language and saving raises a confirmation, and Home starts only once
        // it is confirmed.
        language.findViewById(R.id.language_option_1).performClick();
        language.findViewById(R.id.saveButton).performClick();
        AppRun.confirmDialog();
        HomeActivity ravisHome = (HomeActivity) AppRun.follow(language);

        offer = AppRun.waitForDialog(OfferDialog.class);
        assertEquals("Use code RAVI20", ((TextView) offer.findViewById(R.id.couponTextView)).getText().toString());
        offer.findViewById(R.id.cancelButton).performClick();
        // Waiting for a title the second user's lobby does list proves the list has loaded, so the
        // missing first-user quiz is a real absence.
        AppRun.waitUntil(() -> Screens.shows(ravisHome, "Cricket Classic"));
        assertFalse(Screens.shows(ravisHome, "Asha Old Quiz"));

        // The second tab's list is opened only after the new user's tournament id is recorded.
        AppRun.waitUntil(() -> Globals.myOnTournamentsSet.contains(24L));
        ravisHome.findViewById(R.id.bottomNavButtonTwo).performClick();
        AppRun.waitUntil(() -> Screens.shows(ravisHome, "Ravi Marathon"));
        assertFalse(Screens.shows(ravisHome, "Asha Old Marathon"));
    }

    /**
     * Builds a one-entry tournament list with the given id and name; the {{now...}} placeholders
     * are left in the text for the server to handle.
     */
    private static String onTournaments(long otid, String name) {
        return "{\"success\": true, \"tournaments\": [{\"otid\": " + otid + ", \"name\": \"" + name + "\","
                + " \"startTime\": {{now-3600000}}, \"endTime\": {{now+86400000}}, \"registrationCloseTime\": {{now+43200000}},"
                + " \"entryFee\": 0, \"numAttempts\": 3, \"basePotSize\": 100, \"topic\": 2, \"isGold\": false, \"assetsUrl\": \"\"}]}";
    }

    /**
     * An inactive user with insurance units, the same case in which HomeWelcomeTest expects the
     * coupon OfferDialog, so each user's login surfaces their coupon.
     */
    private static String user(long uid, String name) {
        return "{\"success\": true, \"uid\": " + uid + ", \"username\": \"" + name + "\", \"languagePreference\": \"en\","
                + " \"isInactive\": true, \"tickets\": 0, \"insuranceUnits\": 2, \"createdOn\": 1600000000000,"
                + " \"lastTncAcceptTimestamp\": {{now}}}";
    }

    /**
     * One applicable coupon with the given code, shown by OfferDialog as "Use code " plus the
     * code.
     */
    private static String coupons(String code) {
        return "{\"success\": true, \"coupons\": [{\"cid\": \"7\", \"code\": \"" + code + "\","
                + " \"description\": \"Extra coins on your next top-up\", \"validity\": \"Valid till Sunday\", \"isApplicable\": true}]}";
    }
}
