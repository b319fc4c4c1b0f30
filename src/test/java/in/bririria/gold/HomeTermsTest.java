/*
 * Checks the terms prompt that Home shows to a user whose recorded acceptance is older than the
 * terms in the remote config. setUp replaces the profile answer with such a user before Home
 * starts. Agreeing must post one acceptance, hide the prompt, unlock the drawer and leave no
 * loading dialog. Disagreeing must offer a support email and post nothing.
 */
package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.dialogs.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J1.5: a user who accepted the terms before their last update is asked again on Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeTermsTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        AppRun.pastFirstRun();
        // Accepted in 2017; the config's terms date from 2020.
        run.server.answer("GET", "/v1.0/user/me", "{\"success\": true, \"uid\": 1001, \"username\": \"asha\","
                + " \"languagePreference\": \"en\", \"tickets\": 1, \"createdOn\": 1400000000000,"
                + " \"lastTncAcceptTimestamp\": 1500000000000}");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void agreeingPostsTheAcceptanceAndClosesTheTerms() {
        HomeActivity home = run.startToHome();
        View terms = home.findViewById(R.id.specialAnnouncementView);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The prompt appears only after the profile and config load, hence the wait.
        AppRun.waitUntil(() -> terms.getVisibility() == View.VISIBLE);
        assertEquals("We have updated our terms.", ((TextView) terms.findViewById(R.id.messageTextView)).getText().toString());
        // While the terms show, the end drawer is locked closed, so the user cannot get around the
        // prompt.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.END));

        terms.findViewById(R.id.positiveButton).performClick();
        AppRun.waitUntil(() -> terms.getVisibility() == View.GONE);
        // Exactly one acceptance is posted, with an empty JSON object as its body.
        assertEquals(1, run.server.requests("POST", "/v1.0/user/me/lastTncAcceptTimestamp").size());
        assertEquals("{}", run.server.requests("POST", "/v1.0/user/me/lastTncAcceptTimestamp").get(0).body);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.END));
        // The message names what went wrong on failure: a loading dialog left on screen after the
        // post.
        assertFalse("the loading dialog stays", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void disagreeingOffersTheSupportEmail() {
        HomeActivity home = run.startToHome();
        View terms = home.findViewById(R.id.specialAnnouncementView);
        AppRun.waitUntil(() -> terms.getVisibility() == View.VISIBLE);

        terms.findViewById(R.id.negativeButton).performClick();
        CustomDialog offer = AppRun.waitForDialog(CustomDialog.class);
        assertEquals(home.getString(R.string.tnc_deny_message), ((TextView) offer.findViewById(R.id.dailog_message)).getText().toString());
        // Confirming the denial dialog starts the email intent.
        offer.findViewById(R.id.dialog_btn_pos).performClick();

        Intent email = Screens.nextStarted(home);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getDataString(), email.getDataString().startsWith("mailto:support@gameapp.example?"));
        // The subject is compared in its URI-encoded form because the mailto data string carries
        // it encoded.
        assertTrue(email.getDataString().contains("&subject=" + Uri.encode(home.getString(R.string.tnc_deny_email_subject))));
        // Declining leaves the prompt up and records no acceptance.
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertEquals(0, run.server.requests("POST", "/v1.0/user/me/lastTncAcceptTimestamp").size());
    }
}
