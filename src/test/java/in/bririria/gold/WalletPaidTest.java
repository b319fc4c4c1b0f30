package in.bririria.gold;

import static in.bririria.gold.Wallet.dialog;
import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.bririria.gold.activities.wallet.CouponsActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.dialogs.PaymentAmountDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The wallet's paid path: here, and only here, the gateways answer paid (PaidGateways, code among
 * the tests) while the game-server stand-in confirms the payment when a test tells it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaidGateways.PaidCheckout.class, PaidGateways.PaidPaytm.class, PaidGateways.PaidCashfree.class},
        instrumentedPackages = {"com.razorpay", "com.paytm.pgsdk", "com.gocashfree.cashfreesdk"})
public class WalletPaidTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Wallet.reset();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    // J6.6: the wallet holds ₹80, the pack costs ₹150: a top-up of the ₹70 shortfall, then the pack.
    @Test
    public void safetyPackBeyondTheWalletIsToppedUpForTheShortfallThenBought() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        PaymentAmountDialog topUp = topUpForTheBigPack(wallet);
        assertEquals("70", ((EditText) topUp.findViewById(R.id.amountEditText)).getText().toString());
        assertEquals("Safety Pack of ₹ 150", text(topUp, R.id.coinsHeaderTextView));
        assertEquals("Wallet balance: ₹ 80", text(topUp, R.id.walletBalanceTextView));

        paidByRazorpay(wallet, topUp);
        AppRun.waitForMessage("Safety Pack bought! Your next 20 games are secured.");
        JsonObject hook = JsonParser.parseString(run.server.requests("POST", "/v1.0/payment/razorpayPaymentSignature").get(0).body).getAsJsonObject();
        assertEquals("pay_test_1", hook.get("razorpay_payment_id").getAsString());
        assertEquals("order_test_70", hook.get("razorpay_order_id").getAsString());
        assertEquals("signature_test_1", hook.get("razorpay_signature").getAsString());
        assertTrue(hook.get("order_id").getAsString().matches("1\\d{7}-1001"));
        assertEquals("70", JsonParser.parseString(run.server.requests("POST", "/v1.0/payment/razorpayOrderId").get(0).body)
                .getAsJsonObject().get("orderAmount").getAsString());
        assertEquals(1, run.server.requests("POST", "/v1.0/insurance/en/SP20/users/me").size());
    }

    // Slip (UserCoinsActivity.onActivityResult): backing out of the coupon screen while topping up
    // for a pack must leave the pack to be bought once the top-up is paid.
    @Test
    public void backingOutOfTheCouponScreenKeepsThePendingPack() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        PaymentAmountDialog topUp = topUpForTheBigPack(wallet);
        topUp.findViewById(R.id.couponLayout).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        CouponsActivity coupons = Wallet.coupons(wallet, request);
        coupons.onBackPressed();
        Wallet.back(wallet, request[0], coupons);
        assertTrue(topUp.isShowing());

        paidByRazorpay(wallet, topUp);
        AppRun.waitForMessage("Safety Pack bought! Your next 20 games are secured.");
        assertEquals(1, run.server.requests("POST", "/v1.0/insurance/en/SP20/users/me").size());
    }

    // J6.2, paid: Paytm's webhook carries the gateway's answer and the server confirms it; a
    // Cashfree payment the server does not confirm shows as not completed.
    @Test
    public void paidPaymentsPostTheirHooksAndShowWhatTheServerConfirms() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        run.server.answer("POST", "/v1.0/payment/paytmWebhook", "{\"success\":true,\"message\":\"₹50 was added to your wallet.\"}");
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> u.addProperty("addedCoins", 800)));
        Wallet.pay(wallet, Wallet.addMoney(wallet, "50"), R.id.option_2);
        AppRun.waitForMessage("₹50 was added to your wallet.");
        JsonObject webhook = JsonParser.parseString(run.server.requests("POST", "/v1.0/payment/paytmWebhook").get(0).body).getAsJsonObject();
        assertEquals("TXN_SUCCESS", webhook.get("STATUS").getAsString());
        assertEquals("50.00", webhook.get("TXNAMOUNT").getAsString());
        assertTrue(webhook.get("ORDERID").getAsString().matches("1\\d{7}-1001"));
        AppRun.waitUntil(() -> text(wallet, R.id.addedCoinsTextView).equals("₹ 80"));
        dialog().dismiss();

        Wallet.pay(wallet, Wallet.addMoney(wallet, "20"), R.id.option_3);
        AppRun.waitForMessage(wallet.getString(R.string.my_wallet_dialog_message));
        JsonObject hook = JsonParser.parseString(run.server.requests("POST", "/v1.0/payment/cashFreeClientHook").get(0).body).getAsJsonObject();
        assertEquals("SUCCESS", hook.get("txStatus").getAsString());
        assertEquals("20", hook.get("orderAmount").getAsString());
        assertEquals("cf_ref_test_1", hook.get("referenceId").getAsString());
        assertEquals("cf_signature_test_1", hook.get("signature").getAsString());
        assertEquals("₹ 80", text(wallet, R.id.addedCoinsTextView));
    }

    /** From the wallet's banner, picks the ₹150 pack and buys it: the wallet opens the top-up. */
    private PaymentAmountDialog topUpForTheBigPack(UserCoinsActivity wallet) {
        wallet.findViewById(R.id.bannerBuyInsurance).performClick();
        Wallet.pickPack(1).findViewById(R.id.buyButton).performClick();
        assertTrue(dialog() instanceof PaymentAmountDialog);
        return (PaymentAmountDialog) dialog();
    }

    /** Pays the top-up through Razorpay, which here answers paid, and lets the server confirm it. */
    private void paidByRazorpay(UserCoinsActivity wallet, PaymentAmountDialog topUp) {
        run.server.answer("POST", "/v1.0/payment/razorpayOrderId",
                "{\"success\":true,\"data\":{\"orderId\":\"order_test_70\",\"orderAmount\":\"7000\"}}");
        run.server.answer("POST", "/v1.0/payment/razorpayPaymentSignature",
                "{\"success\":true,\"message\":\"₹70 was added to your wallet.\"}");
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> u.addProperty("addedCoins", 1000)));
        Wallet.pay(wallet, topUp, R.id.option_4);
    }
}
