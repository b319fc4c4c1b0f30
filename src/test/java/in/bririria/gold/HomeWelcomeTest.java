/*
 * Checks which dialog Home shows first, based on the signed-in user's profile. answerUser builds
 * each profile from a fixed base plus the fields under test. A new user with tickets sees
 * WelcomeDialog, and one created moments ago has the ticket count fetched from the wallet. An
 * inactive user without insurance is offered a pack, and an insured one gets the first coupon,
 * whose button opens the wallet with its payment dialog. Each test also counts the one request its
 * dialog relies on.
 */
package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.HowToPlayActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.dialogs.BuyInsuranceDialog;
import in.bririria.gold.dialogs.OfferDialog;
import in.bririria.gold.dialogs.PaymentAmountDialog;
import in.bririria.gold.dialogs.WelcomeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1.7: Home welcomes a new or inactive user with tickets, else offers the safety pack, else the first coupon. */
@RunWith(RobolectricTestRunner.class)
public class HomeWelcomeTest {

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
    public void newUserWithTicketsIsWelcomedAndLearnsHowToPlay() {
        // Two tickets on the profile show as "2 Free Tickets".
        answerUser("\"isNewUser\": true, \"tickets\": 2, \"createdOn\": 1700000000000");
        HomeActivity home = run.startToHome();
        WelcomeDialog welcome = AppRun.waitForDialog(WelcomeDialog.class);
        assertEquals("2 Free Tickets", ((TextView) welcome.findViewById(R.id.ticketsTextView)).getText().toString());

        // The second button leads to how-to-play without the WHATS_NEW extra.
        welcome.findViewById(R.id.dialogButtonTwo).performClick();
        Intent howTo = Screens.nextStarted(home);
        assertEquals(HowToPlayActivity.class.getName(), howTo.getComponent().getClassName());
        assertFalse(howTo.hasExtra("WHATS_NEW"));
        assertFalse(welcome.isShowing());
    }

    @Test
    public void userWhoJustSignedUpIsWelcomedWithTheTicketsOfTheWallet() {
        // With zero tickets on the profile, the count comes from one /coins request, and a single
        // ticket takes the singular label.
        answerUser("\"isNewUser\": true, \"tickets\": 0, \"createdOn\": {{now-60000}}");
        run.startToHome();
        WelcomeDialog welcome = AppRun.waitForDialog(WelcomeDialog.class);
        assertEquals("1 Free Ticket", ((TextView) welcome.findViewById(R.id.ticketsTextView)).getText().toString());
        assertEquals(1, run.server.requests("GET", "/v1.0/user/me/coins").size());
    }

    @Test
    public void inactiveUserWithoutSafetyPackIsOfferedOne() {
        // Inactive with no insurance units, so the safety pack is offered instead of a coupon.
        answerUser("\"isInactive\": true, \"tickets\": 0, \"insuranceUnits\": 0, \"createdOn\": 1600000000000");
        run.startToHome();
        BuyInsuranceDialog offer = AppRun.waitForDialog(BuyInsuranceDialog.class);
        // The first pack's message (stand-in data: user/me/insurance/en.json).
        assertEquals("Valid for 30 days", ((TextView) offer.findViewById(R.id.validityTextView)).getText().toString());
        assertEquals(1, run.server.requests("GET", "/v1.0/user/me/insurance/en").size());
    }

    @Test
    public void insuredUserGetsTheFirstCouponAndRedeemsItInTheWallet() {
        // Inactive with insurance units, so the offer moves on to the first coupon.
        answerUser("\"isInactive\": true, \"tickets\": 0, \"insuranceUnits\": 2, \"createdOn\": 1600000000000");
        HomeActivity home = run.startToHome();
        OfferDialog offer = AppRun.waitForDialog(OfferDialog.class);
        assertEquals("Use code WELCOME50", ((TextView) offer.findViewById(R.id.couponTextView)).getText().toString());
        assertEquals("50% extra coins on your first top-up", ((TextView) offer.findViewById(R.id.messageTextView)).getText().toString());
        assertEquals(1, run.server.requests("GET", "/v1.0/user/me/coupons/en").size());

        // The first button closes the offer and opens the wallet with showPaymentDialog set, which
        // brings up PaymentAmountDialog.
        offer.findViewById(R.id.dialogButtonOne).performClick();
        assertFalse(offer.isShowing());
        UserCoinsActivity wallet = (UserCoinsActivity) AppRun.follow(home);
        assertTrue(wallet.getIntent().getBooleanExtra("showPaymentDialog", false));
        AppRun.waitForDialog(PaymentAmountDialog.class);
    }

    /**
     * The state text is spliced in as extra JSON members after the terms timestamp, so it must not
     * end with a comma.
     */
    private void answerUser(String state) {
        run.server.answer("GET", "/v1.0/user/me", "{\"success\": true, \"uid\": 1003, \"username\": \"meera\","
                + " \"languagePreference\": \"en\", \"lastTncAcceptTimestamp\": {{now}}, " + state + "}");
    }
}
