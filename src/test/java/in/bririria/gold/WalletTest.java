/*
 * Robolectric tests that drive the wallet from Home and check both what it shows and what it sends
 * to the server that AppRun runs. Each test gets a new AppRun and cleared counters in the
 * Checkout, TransactionManager and CFPaymentService classes. It opens the wallet through
 * Wallet.open, which waits until the user, the coupons and the payment config have loaded, and
 * then taps through dialogs, sheets and started activities. The checks read views, toasts and the
 * requests that run.server.requests records. An answer set with run.server.answer must be in place
 * before the screen asks for it, so tests set it before the step that makes the request.
 */
package in.bririria.gold;

import static in.bririria.gold.Wallet.dialog;
import static in.bririria.gold.Wallet.layout;
import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.gocashfree.cashfreesdk.CFPaymentService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.TransactionManager;
import com.razorpay.Checkout;

import gameserver.GameServerStandIn;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.user.AddBankAccountActivity;
import in.bririria.gold.activities.wallet.CouponsActivity;
import in.bririria.gold.activities.wallet.TransactionsActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.dialogs.BuyInsuranceDialog;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.dialogs.InfoDialog;
import in.bririria.gold.dialogs.PaymentAmountDialog;
import in.bririria.gold.dialogs.TransactionDetailDialog;
import in.bririria.gold.dialogs.WithdrawalAmountDialog;
import in.bririria.gold.fragments.PaymentOptionsSheetFragment;
import in.bririria.gold.fragments.WithdrawOptionsSheetFragment;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.mobikwiksdk.MKPaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The wallet (INVENTORY J6.1 to J6.6) as the app opens it from Home, against the game-server
 * stand-in and the billing stand-ins, which answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Replaced in every setUp, so no test sees the server, recorded requests or activities of
     * another.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Starts a new app run with its own server; tearDown stops it again.
        run = new AppRun();
        // Clears the counters and last orders or options held by Checkout, TransactionManager and
        // CFPaymentService, which later asserts such as getStartCount() == 1 and getOpenCount() ==
        // 0 depend on.
        Wallet.reset();
    }

    @After
    public void tearDown() {
        // Stops the run even when the test failed, so the next test starts with a fresh server.
        run.stop();
    }

    // J6.1
    @Test
    public void walletOpensFromHomeAndDrawerWithRefreshedBalancesInfoCouponsAndHistory() {
        HomeActivity home = run.startToHome();
        home.findViewById(R.id.menuImageView).performClick();
        Screens.tapDrawerRow(home, R.string.menu_3);
        // Only the drawer row's intent is checked here; the wallet itself is then opened by
        // Wallet.open, which taps the wallet icon.
        assertEquals(UserCoinsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The server's balances changed since start-up: the wallet shows the refreshed ones.
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> {
            // Balances are sent in tenths of a rupee: 650 shows as ₹ 65 and 305 as ₹ 30.5, and
            // their sum of 955 shows as ₹ 95.5 in the total.
            u.addProperty("actualCoins", 650);
            u.addProperty("addedCoins", 305);
            u.addProperty("tickets", 2);
        }));
        // Wallet.open waits for a user/me request made after the tap, so it waits for the
        // refreshed answer set above rather than the one fetched at start-up.
        UserCoinsActivity wallet = Wallet.open(run, home);
        // Waits rather than asserting at once, because the refreshed balances can reach the screen
        // after open returns.
        AppRun.waitUntil(() -> text(wallet, R.id.actualCoinsTextView).equals("₹ 65"));
        assertEquals("₹ 30.5", text(wallet, R.id.addedCoinsTextView));
        assertEquals("₹ 95.5", text(wallet, R.id.totalCoinsTextView));
        assertEquals("2", text(wallet, R.id.ticketsTextView));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.ticketLayout).getVisibility());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.bannerBuyInsurance).getVisibility());
        assertEquals(2, ((RecyclerView) wallet.findViewById(R.id.couponsRecyclerView)).getAdapter().getItemCount());
        // The wallet's own coupon list is requested with an empty body, unlike the coupon screen's
        // request, which carries the amount.
        assertEquals("{}", run.server.requests("POST", "/v1.0/user/me/coupons/en").get(0).body);
        RecyclerView coupons = wallet.findViewById(R.id.couponsRecyclerView);
        // Rows are only bound once the list is measured and laid out, so
        // findViewHolderForAdapterPosition would otherwise return null.
        layout(coupons);
        // Applying a coupon from the wallet's list leads into the amount dialog, not straight to a
        // payment.
        coupons.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.applyCouponButton).performClick();
        assertTrue(dialog() instanceof PaymentAmountDialog);
        dialog().dismiss();

        wallet.findViewById(R.id.addedCoinLayout).performClick();
        assertTrue(dialog() instanceof InfoDialog);
        assertTrue(text(dialog(), R.id.infoTextView).startsWith("Play money is the money you added"));

        wallet.findViewById(R.id.transactionHistoryButton).performClick();
        assertEquals(TransactionsActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    // J6.2: amount, availability, options as the config sets them, Paytm token, the stand-in cancels.
    @Test
    public void addMoneyThroughPaytmEndsCancelledAndPostsNoWebhook() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        wallet.findViewById(R.id.addCoinsButton).performClick();
        PaymentAmountDialog amount = (PaymentAmountDialog) dialog();
        // The first preset amount fills the field with 50 and sets the line below it.
        amount.findViewById(R.id.addMoneyLayout1).performClick();
        assertEquals("50", ((EditText) amount.findViewById(R.id.amountEditText)).getText().toString());
        assertEquals("₹50 will be added to your wallet", text(amount, R.id.amountTextView));
        assertEquals(View.VISIBLE, amount.findViewById(R.id.couponInfoTextView).getVisibility());

        amount.findViewById(R.id.okView).performClick();
        View sheet = Wallet.sheet(wallet, PaymentOptionsSheetFragment.class);
        // The availability check runs once, when OK is tapped, before the options sheet is shown.
        assertEquals(1, run.server.requests("GET", "/v1.0/misc/checkPaymentAvailability").size());
        // With the default payment config all five options show; option 1 leads to MobiKwik, 2 to
        // Paytm, 3 to Cashfree, 4 to Razorpay and 5 to UPI, as the tests below show.
        for (int option : new int[]{R.id.option_1, R.id.option_2, R.id.option_3, R.id.option_4, R.id.option_5}) {
            assertEquals(View.VISIBLE, sheet.findViewById(option).getVisibility());
        }
        assertEquals("Paytm wallet", ((android.widget.TextView) sheet.findViewById(R.id.paytmTextView)).getText().toString());
        sheet.findViewById(R.id.option_2).performClick();

        // The token request and the Paytm start are asynchronous, so the test waits for the first
        // start before reading the recorded order.
        AppRun.waitUntil(() -> TransactionManager.getStartCount() == 1);
        // The token request sends the amount as typed ("50"), while the PaytmOrder below carries
        // it with two decimals ("50.00").
        JsonObject order = JsonParser.parseString(run.server.requests("POST", "/v1.0/payment/paytmTransactionToken").get(0).body).getAsJsonObject();
        assertTrue(order.get("orderId").getAsString().matches("1\\d{7}-1001"));
        assertEquals("50", order.get("orderAmount").getAsString());
        assertEquals("INR", order.get("orderCurrency").getAsString());
        PaytmOrder paytm = TransactionManager.getLastOrder();
        assertEquals(order.get("orderId").getAsString(), paytm.getOrderId());
        assertEquals("paytm-token-standin", paytm.getTxnToken());
        assertEquals("50.00", paytm.getAmount());
        // The callback URL is built on the base address of this run's server.
        assertEquals(run.server.base() + "/v1.0/payment/paytmCallback", paytm.getCallbackUrl());

        // String.valueOf turns a missing toast (null) into text, so the condition stays false
        // instead of throwing until the toast appears.
        AppRun.waitUntil(() -> "Transaction cancelled".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(run.server.requests("POST", "/v1.0/payment/paytmWebhook").isEmpty());
        // A cancelled payment leaves the added balance at its starting ₹ 30 and posts no webhook.
        assertEquals("₹ 30", text(wallet, R.id.addedCoinsTextView));
    }

    @Test
    public void addMoneyRefusesAmountsOutsideItsLimits() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        // "4" is below the ₹5 floor, "500001" is one above the ₹5,00,000 ceiling and "ten" is not
        // a number; each keeps the dialog open with the limits message.
        for (String amount : new String[]{"4", "500001", "ten"}) {
            PaymentAmountDialog dialog = Wallet.addMoney(wallet, amount);
            dialog.findViewById(R.id.okView).performClick();
            assertTrue(dialog.isShowing());
            assertEquals("Enter an amount between ₹5 and ₹5,00,000", text(dialog, R.id.amountTextView));
            dialog.dismiss();
        }
        // Exactly 500000 is accepted, so the upper limit is inclusive.
        PaymentAmountDialog dialog = Wallet.addMoney(wallet, "500000");
        assertEquals("₹500000 will be added to your wallet", text(dialog, R.id.amountTextView));
        Wallet.settle();
        // OK is never accepted in this test, so no availability check is sent.
        assertTrue(run.server.requests("GET", "/v1.0/misc/checkPaymentAvailability").isEmpty());
    }

    @Test
    public void paymentOptionsShowOnlyTheGatewaysTheConfigCompletes() {
        // In this config MobiKwik and UPI have empty values, Paytm has no entry, Cashfree allows
        // "nb" and Razorpay has an empty list.
        run.server.answer("GET", "/v2.0/payment/paymentOptions", "{\"success\":true,\"upi\":\"\","
                + "\"mobikwikWeb\":{\"allowedPaymentOptions\":\"\",\"displayText\":\"MobiKwik\"},"
                + "\"cashFreeWeb\":{\"allowedPaymentOptions\":\"nb\",\"displayText\":\"Net banking\"},"
                + "\"razorpayWeb\":{\"allowedPaymentOptions\":\"\",\"displayText\":\"Razorpay\"}}");
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        Wallet.addMoney(wallet, "20").findViewById(R.id.okView).performClick();
        View sheet = Wallet.sheet(wallet, PaymentOptionsSheetFragment.class);
        // Traced through the asserts: options 1 (MobiKwik), 2 (Paytm) and 5 (UPI) are hidden,
        // while 3 (Cashfree) and 4 (Razorpay) stay visible even though Razorpay's allowed list is
        // empty.
        assertEquals(View.GONE, sheet.findViewById(R.id.option_1).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.option_2).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.option_3).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.option_4).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.option_5).getVisibility());
    }

    @Test
    public void paymentUnavailableShowsTheServerMessageInsteadOfOptions() {
        // Availability is answered as false with a message, which the wallet shows instead of
        // opening the options sheet.
        run.server.answer("GET", "/v1.0/misc/checkPaymentAvailability",
                "{\"success\":true,\"available\":false,\"message\":\"Adding money is paused for maintenance.\"}");
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        Wallet.addMoney(wallet, "20").findViewById(R.id.okView).performClick();
        AppRun.waitForMessage("Adding money is paused for maintenance.");
        // No fragment was added, so the payment options sheet never opened.
        assertTrue(wallet.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void cashfreeGetsItsTokenAndShowsTheCancelledPayment() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        // Option 3 asks the server for a Cashfree token, then hands the order to CFPaymentService,
        // which here answers cancelled.
        Wallet.pay(wallet, Wallet.addMoney(wallet, "20"), R.id.option_3);
        AppRun.waitForMessage("Payment cancelled: no payment gateway is available in this build");

        JsonObject order = JsonParser.parseString(run.server.requests("POST", "/v1.0/payment/cashFreeToken").get(0).body).getAsJsonObject();
        assertEquals("20", order.get("orderAmount").getAsString());
        assertEquals(1, CFPaymentService.getPaymentCount());
        assertEquals(order.get("orderId").getAsString(), CFPaymentService.getLastParams().get("orderId"));
        // The payment modes passed are card, debit card and net banking, as the default config
        // allows.
        assertEquals("cc,dc,nb", CFPaymentService.getLastParams().get("paymentModes"));
        assertEquals("asha@example.com", CFPaymentService.getLastParams().get("customerEmail"));
        assertEquals(run.server.base() + "/v1.0/payment/cashFreeServerHook", CFPaymentService.getLastParams().get("notifyUrl"));
        // A cancelled Cashfree payment posts nothing to the client hook.
        assertTrue(run.server.requests("POST", "/v1.0/payment/cashFreeClientHook").isEmpty());
    }

    /**
     * The org.json getters used below throw the checked JSONException, hence the throws clause.
     */
    @Test
    public void razorpayOpensWithTheServerOrderAndShowsTheCancelledPayment() throws Exception {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        Wallet.pay(wallet, Wallet.addMoney(wallet, "20"), R.id.option_4);
        AppRun.waitForMessage("Payment cancelled: no payment gateway is available in this build");

        JsonObject order = JsonParser.parseString(run.server.requests("POST", "/v1.0/payment/razorpayOrderId").get(0).body).getAsJsonObject();
        assertEquals("20", order.get("orderAmount").getAsString());
        JSONObject options = Checkout.getLastOptions();
        // Checkout receives the order id the server answered, and an amount in paise: ₹20 becomes
        // "2000".
        assertEquals("order_standin1", options.getString("order_id"));
        assertEquals("2000", options.getString("amount"));
        assertTrue(options.getBoolean("method.card"));
        assertTrue(options.getBoolean("method.netbanking"));
        // The config disables UPI and wallets for Razorpay, while card and net banking stay on.
        assertFalse(options.getBoolean("method.upi"));
        assertFalse(options.getBoolean("method.wallet"));
        assertTrue(run.server.requests("POST", "/v1.0/payment/razorpayPaymentSignature").isEmpty());
    }

    @Test
    public void mobikwikPostsForItsChecksumShowsTheFormAndBackCancels() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        Wallet.pay(wallet, Wallet.addMoney(wallet, "20"), R.id.option_1);
        // The MobiKwik form is the activity the wallet starts; follow returns it once it is
        // launched.
        MKPaymentActivity form = (MKPaymentActivity) AppRun.follow(wallet);

        GameServerStandIn.Recorded checksum = run.server.requests("POST", "/v1.0/payment/mobikwikChecksum").get(0);
        // The checksum request goes without an Authorization header, and its form body carries the
        // amount in paise (₹20 as 2000) and txnType 1.
        assertNull(checksum.authorization);
        assertTrue(checksum.body.contains("amount=2000"));
        assertTrue(checksum.body.contains("txnType=1"));
        assertTrue(checksum.body.matches(".*orderId=1\\d{7}-1001.*"));
        assertEquals("checksum-standin", form.getIntent().getStringExtra("checksum"));
        // The form is loaded into the WebView as HTML, which the asserts below search for the
        // checksum, the amount and a return URL on this run's server.
        String page = shadowOf((WebView) form.findViewById(in.bririria.mobikwiksdk.R.id.web_view_main)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("action=\"https://api.zaakpay.com/api/paymentTransact/V8\""));
        assertTrue(page.contains("name=\"checksum\" value=\"checksum-standin\""));
        assertTrue(page.contains("name=\"amount\" value=\"2000\""));
        assertTrue(page.contains("name=\"returnUrl\" value=\"" + run.server.base() + "/v1.0/payment/mobikwikClientHook\""));

        // Going back finishes the form; after settling, neither a "Success" nor an "Error" dialog
        // shows, so backing out counts as neither.
        form.onBackPressed();
        assertTrue(form.isFinishing());
        Wallet.settle();
        assertFalse(Wallet.showsTitle("Success"));
        assertFalse(Wallet.showsTitle("Error"));
    }

    // Slip (MKPaymentService): a checksum answer whose status is not OK ended the payment unheard.
    @Test
    public void mobikwikChecksumNotOkShowsTheError() {
        // Answering the checksum with a status other than OK must surface an error rather than
        // open the form.
        run.server.answer("POST", "/v1.0/payment/mobikwikChecksum", "{\"status\": \"FAILED\"}");
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        Wallet.pay(wallet, Wallet.addMoney(wallet, "20"), R.id.option_1);
        AppRun.waitForMessage("Some error occurred");
        // No MobiKwik form was started after the failed checksum.
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    // Slip (MKPaymentService): a checksum request that fails (here the device goes offline) only
    // closed its progress dialog.
    @Test
    public void mobikwikChecksumRequestFailingShowsTheError() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        Wallet.addMoney(wallet, "20").findViewById(R.id.okView).performClick();
        View sheet = Wallet.sheet(wallet, PaymentOptionsSheetFragment.class);
        // The sheet has already loaded, so only the checksum request goes to port 1 on localhost,
        // where the connection fails.
        ApiEndpoints.BASE_URL = "http://127.0.0.1:1";
        sheet.findViewById(R.id.option_1).performClick();
        AppRun.waitForMessage("Some error occurred");
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    @Test
    public void upiWithoutAUpiAppShowsTheMessage() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        // Option 5 needs a UPI app; without one, the wallet shows the message and never asks for a
        // Razorpay order or opens Checkout.
        Wallet.pay(wallet, Wallet.addMoney(wallet, "20"), R.id.option_5);
        AppRun.waitForMessage(wallet.getString(R.string.upi_client_error));
        Wallet.settle();
        assertTrue(run.server.requests("POST", "/v1.0/payment/razorpayOrderId").isEmpty());
        assertEquals(0, Checkout.getOpenCount());
    }

    // J6.3
    @Test
    public void couponFromTheListIsHandedBackAndGoesWithTheOrder() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        PaymentAmountDialog amount = Wallet.addMoney(wallet, "100");
        amount.findViewById(R.id.couponLayout).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        CouponsActivity coupons = Wallet.coupons(wallet, request);
        // The amount typed in the dialog is handed to the coupon screen as the "amount" extra.
        assertEquals(100, request[0].intent.getIntExtra("amount", 0));
        RecyclerView list = coupons.findViewById(R.id.couponListRecyclerView);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // The coupon screen's own list request is the second one recorded and carries the amount
        // in tenths: ₹100 is sent as 1000.
        assertEquals("{\"amount\":1000}", run.server.requests("POST", "/v1.0/user/me/coupons/en").get(1).body);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);

        // Tapping the second coupon, BIG500, sends no request for its code, so it is refused
        // before reaching the server.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.applyCouponButton).performClick();
        assertTrue(run.server.requests("POST", "/v1.0/user/me/coupons/en/BIG500").isEmpty());
        // The first coupon, WELCOME50, is checked with the server, and that request carries the
        // plain rupee amount (100).
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.applyCouponButton).performClick();
        AppRun.waitForMessage("50% extra play money will be added with this payment.");
        assertEquals("{\"amount\":100}", run.server.requests("POST", "/v1.0/user/me/coupons/en/WELCOME50").get(0).body);
        // Confirming the coupon's dialog finishes the coupon screen, whose result Wallet.back
        // hands to the wallet.
        AppRun.confirmDialog();
        assertTrue(coupons.isFinishing());
        Wallet.back(wallet, request[0], coupons);

        // The amount dialog shows the applied code once the result has been received.
        assertEquals("Coupon applied: WELCOME50", text(amount, R.id.applyCouponText));
        Wallet.pay(wallet, amount, R.id.option_2);
        AppRun.waitUntil(() -> TransactionManager.getStartCount() == 1);
        // With a coupon applied, the Paytm order id gains a suffix after the usual id.
        assertTrue(TransactionManager.getLastOrder().getOrderId().matches("1\\d{7}-1001-71"));
    }

    @Test
    public void typedCouponCodesAreCheckedByPatternThenByTheServer() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        PaymentAmountDialog amount = Wallet.addMoney(wallet, "100");
        amount.findViewById(R.id.couponLayout).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        CouponsActivity coupons = Wallet.coupons(wallet, request);
        EditText code = coupons.findViewById(R.id.couponEditTextView);

        // Each code is refused by its pattern (lower case, a single letter, a space) with the
        // invalid-code message, which is dismissed before the next try.
        for (String wrong : new String[]{"welcome50", "W", "WELCOME 50"}) {
            code.setText(wrong);
            coupons.findViewById(R.id.redeemCodeButton).performClick();
            AppRun.waitForMessage(coupons.getString(R.string.coupons_code_invalid)).dismiss();
        }
        // A code that passes the pattern goes to the server, and the server's expiry message is
        // shown.
        code.setText("EXPIRED10");
        coupons.findViewById(R.id.redeemCodeButton).performClick();
        AppRun.waitForMessage("This coupon has expired.");
        assertFalse(coupons.isFinishing());
        // Only one request reached any coupon-code path, EXPIRED10's, so none of the codes refused
        // by pattern were sent.
        assertEquals(1, run.server.requests().stream().filter(r -> r.path.startsWith("/v1.0/user/me/coupons/en/")).count());

        // An amount the dialog refuses reaches the coupon screen as 0, which asks for an amount first.
        coupons.finish();
        // Hands the finished screen's result back, so the amount dialog can open the coupon screen
        // again.
        Wallet.back(wallet, request[0], coupons);
        ((EditText) amount.findViewById(R.id.amountEditText)).setText("");
        amount.findViewById(R.id.couponLayout).performClick();
        // The same one-slot array receives the new request.
        CouponsActivity again = Wallet.coupons(wallet, request);
        ((EditText) again.findViewById(R.id.couponEditTextView)).setText("WELCOME50");
        again.findViewById(R.id.redeemCodeButton).performClick();
        AppRun.waitForMessage(again.getString(R.string.coupons_min_amount_validation));
        // The code check was never sent for the zero amount.
        assertTrue(run.server.requests("POST", "/v1.0/user/me/coupons/en/WELCOME50").isEmpty());
    }

    // J6.4
    @Test
    public void withdrawalToPaytmPostsTheRequestAndShowsItsMessage() {
        // The phone is stored with its country code, and the dialog's number field shows only the
        // last ten digits.
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> u.addProperty("phone", "+919876543210")));
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        WithdrawalAmountDialog dialog = withdraw(wallet, R.id.option_1);
        assertEquals("9876543210", ((EditText) dialog.findViewById(R.id.numberEditText)).getText().toString());
        // With no limits in the user data, the dialog shows limits of ₹1 to ₹1000.
        assertEquals("You can withdraw between ₹1 and ₹1000 at a time.", text(dialog, R.id.invalidAmountTextView));
        ((EditText) dialog.findViewById(R.id.amountEditText)).setText("40");
        dialog.findViewById(R.id.okButton).performClick();
        // The confirmation names the full stored number, country code included.
        assertEquals("Withdraw ₹40 to +919876543210?", text(dialog(), R.id.dailog_message));
        AppRun.confirmDialog();

        AppRun.waitForMessage("Your withdrawal request was received. The money will reach you within 3 working days.");
        JsonObject body = JsonParser.parseString(run.server.requests("POST", "/v1.0/user/me/coins/actualCoins").get(0).body).getAsJsonObject();
        assertEquals("+919876543210", body.get("number").getAsString());
        // The amount is posted in tenths: ₹40 is sent as 400 coins, with mode "paytm" and the full
        // number.
        assertEquals(400, body.get("coins").getAsInt());
        assertEquals("paytm", body.get("mode").getAsString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withdrawalChecksTheAmountLimitsTheBalanceAndTheNumber() {
        // Limits are given in tenths: 200 and 400 show as ₹ 20 and ₹ 40.
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> {
            u.addProperty("phone", "+919876543210");
            u.addProperty("minWithdrawal", 200);
            u.addProperty("maxWithdrawal", 400);
        }));
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        WithdrawalAmountDialog dialog = withdraw(wallet, R.id.option_1);
        EditText amount = dialog.findViewById(R.id.amountEditText);
        EditText number = dialog.findViewById(R.id.numberEditText);

        // 19 is below the ₹20 minimum, and the message dialog is dismissed before the next try.
        amount.setText("19");
        dialog.findViewById(R.id.okButton).performClick();
        AppRun.waitForMessage("The minimum withdrawal amount is ₹ 20.").dismiss();
        amount.setText("41");
        dialog.findViewById(R.id.okButton).performClick();
        // The dialog for 41 is kept to show that the following two refusals open no new dialog.
        CustomDialog last = AppRun.waitForMessage("The maximum withdrawal amount is ₹ 40.");
        last.dismiss();
        amount.setText("51");
        dialog.findViewById(R.id.okButton).performClick();
        // 51 is refused with a toast about the winnings balance instead of the maximum message,
        // and assertSame below shows no new dialog opened.
        assertEquals("The amount is more than your winnings balance.", ShadowToast.getTextOfLatestToast());
        assertSame(last, dialog());
        amount.setText("30");
        // An amount within the limits with this number is refused by the number check alone, which
        // shows the inline error.
        number.setText("5876543210");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.invalidNumberTextView).getVisibility());
        assertSame(last, dialog());
        Wallet.settle();
        // None of these refusals posted a withdrawal.
        assertTrue(run.server.requests("POST", "/v1.0/user/me/coins/actualCoins").isEmpty());
    }

    @Test
    public void withdrawalNeedsAPhoneAndForBankAnAccount() {
        // No phone: withdrawal is off and the dialog asks for one.
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> u.remove("phone")));
        // Home is kept so the wallet can be reopened with a different user answer for each case;
        // each Wallet.open waits for a user/me request made after its own tap.
        HomeActivity home = run.startToHome();
        UserCoinsActivity wallet = Wallet.open(run, home);
        WithdrawalAmountDialog dialog = withdraw(wallet, R.id.option_1);
        assertEquals(wallet.getString(R.string.withdraw_dialog_add_number), text(dialog, R.id.kycTextView));
        // Without a phone the OK button is not clickable, so no withdrawal can be sent.
        assertFalse(dialog.findViewById(R.id.okButton).isClickable());
        dialog.dismiss();

        // Bank without an account on file: the bank icon leads to adding one.
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> u.addProperty("phone", "+919876543210")));
        wallet = Wallet.open(run, home);
        dialog = withdraw(wallet, R.id.option_2);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bankDetailsLayout).getVisibility());
        // A bank withdrawal without an account on file also keeps OK unclickable.
        assertFalse(dialog.findViewById(R.id.okButton).isClickable());
        dialog.findViewById(R.id.bank_icon).performClick();
        assertEquals(AddBankAccountActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        // Leaving for AddBankAccountActivity also closes the withdrawal dialog.
        assertFalse(dialog.isShowing());

        // With an account the request goes to the bank, without a number.
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> {
            u.addProperty("phone", "+919876543210");
            JsonObject bank = new JsonObject();
            bank.addProperty("accountNumber", "XXXXXX4321");
            bank.addProperty("bankName", "State Bank of India");
            u.add("bankDetails", bank);
        }));
        wallet = Wallet.open(run, home);
        dialog = withdraw(wallet, R.id.option_2);
        // The bank field shows the account number from bankDetails as the server gave it.
        assertEquals("XXXXXX4321", ((EditText) dialog.findViewById(R.id.bank_text_view)).getText().toString());
        ((EditText) dialog.findViewById(R.id.amountEditText)).setText("25");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("Withdraw ₹25 to XXXXXX4321 - State Bank of India?", text(dialog(), R.id.dailog_message));
        AppRun.confirmDialog();
        // No success message is asserted here, so the test waits for the POST itself.
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/coins/actualCoins").size() == 1);
        JsonObject body = JsonParser.parseString(run.server.requests("POST", "/v1.0/user/me/coins/actualCoins").get(0).body).getAsJsonObject();
        // ₹25 is posted as 250 coins, with mode "bank" and no number field.
        assertEquals(250, body.get("coins").getAsInt());
        assertEquals("bank", body.get("mode").getAsString());
        assertFalse(body.has("number"));
    }

    // J6.5
    @Test
    public void transactionsFetchTheNextPageNearTheEndAndShowADetail() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        wallet.findViewById(R.id.transactionHistoryButton).performClick();
        TransactionsActivity history = (TransactionsActivity) AppRun.follow(wallet);
        RecyclerView list = history.findViewById(R.id.transactionsRecyclerView);
        // The first page yields 41 items from a single request for count=40.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 41);
        assertEquals(1, run.server.requests("GET", "/v1.0/user/me/passbook").size());
        assertEquals("/v1.0/user/me/passbook?count=40", run.server.requests("GET", "/v1.0/user/me/passbook").get(0).path);

        // The next page's answer is set before scrolling, so the request that the end of the list
        // triggers gets these two transactions.
        run.server.answer("GET", "/v1.0/user/me/passbook", "{\"success\":true,\"transactions\":["
                + "{\"tid\":\"t0\",\"type\":3,\"message\":\"Sign-up bonus\",\"timestamp\":1700000000000,\"bonusCoins\":50},"
                + "{\"tid\":\"tt\",\"type\":4,\"message\":\"Ticket for signing up\",\"timestamp\":1700000000000,\"tickets\":1}]}");
        // Scrolling near the end and laying out binds rows there, which makes the list ask for the
        // next page.
        list.scrollToPosition(36);
        layout(list);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 42);
        // The second request carries a nextToken taken from the first page's data.
        assertEquals("/v1.0/user/me/passbook?count=40&nextToken=1699990000000",
                run.server.requests("GET", "/v1.0/user/me/passbook").get(1).path);
        // Scrolls back and lays out again, so position 0 has a bound view holder.
        list.scrollToPosition(0);
        layout(list);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Joined Evening Quiz", ((android.widget.TextView) first.findViewById(R.id.messageTextView)).getText().toString());
        // The first row shows its amount in rupees, ₹ 5.
        assertEquals("₹ 5", ((android.widget.TextView) first.findViewById(R.id.amountTextView)).getText().toString());
        // Tapping a row opens the detail dialog, which shows the money section and hides the
        // ticket section for this row.
        first.findViewById(R.id.transactionItem).performClick();
        assertTrue(dialog() instanceof TransactionDetailDialog);
        assertEquals("₹ 5", text(dialog(), R.id.playMoneyTextView));
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.moneyLayout).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.ticketLayout).getVisibility());
    }

    // J6.6
    @Test
    public void safetyPackIsBoughtFromTheWalletWhenItHoldsEnough() {
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        wallet.findViewById(R.id.bannerBuyInsurance).performClick();
        // Position 0 is the smaller pack, which the ₹ 80 wallet balance covers, so no top-up is
        // needed.
        BuyInsuranceDialog packs = Wallet.pickPack(0);
        assertEquals("Wallet balance: ₹ 80", text(packs, R.id.amountTextView));

        // This answer is what the wallet fetches after the purchase; added 0 and actual 300 give a
        // total of ₹ 30.
        run.server.answer("GET", "/v1.0/user/me", Wallet.user(u -> {
            u.addProperty("addedCoins", 0);
            u.addProperty("actualCoins", 300);
            u.addProperty("insuranceUnits", 5);
        }));
        packs.findViewById(R.id.buyButton).performClick();
        AppRun.waitForMessage("Safety Pack bought! Your next 5 games are secured.");
        // The purchase posts an empty body to the pack code's path.
        assertEquals("{}", run.server.requests("POST", "/v1.0/insurance/en/SP5/users/me").get(0).body);
        AppRun.waitUntil(() -> text(wallet, R.id.totalCoinsTextView).equals("₹ 30"));
        assertEquals("5 games secured by your Safety Pack", text(wallet, R.id.packNameTextView));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.activeInsuranceBanner).getVisibility());
        // Buying from the balance never opens Checkout and never checks payment availability.
        assertTrue(Checkout.getOpenCount() == 0 && run.server.requests("GET", "/v1.0/misc/checkPaymentAvailability").isEmpty());
    }

    // Slip (UserCoinsActivity, buying a pack): a purchase the server fails must not leave the
    // progress dialog, which cannot be cancelled, over the wallet.
    @Test
    public void failedPackPurchaseClosesTheProgressDialog() {
        // The only pack offered has a code the server fails to sell.
        run.server.answer("GET", "/v1.0/user/me/insurance/en", "{\"success\":true,\"data\":["
                + "{\"code\":\"GONE1\",\"amount\":500,\"totalUnits\":5,\"displayMessage\":\"Valid for 30 days\"}]}");
        UserCoinsActivity wallet = Wallet.open(run, run.startToHome());
        wallet.findViewById(R.id.bannerBuyInsurance).performClick();
        BuyInsuranceDialog packs = Wallet.pickPack(0);
        packs.findViewById(R.id.buyButton).performClick();
        // The dialog showing right after the tap is the purchase's progress dialog.
        android.app.Dialog progress = dialog();
        assertTrue(progress.isShowing());
        // Waits for the second POST to the pack's path, then settles so the failure handling can
        // run before the checks.
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/insurance/en/GONE1/users/me").size() == 2);
        Wallet.settle();
        assertFalse(progress.isShowing());
        assertEquals(wallet.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    /** Home's own pack purchase says so too when the server fails it. */
    @Test
    public void failedPackPurchaseFromHomeShowsTheError() {
        run.server.answer("GET", "/v1.0/user/me/insurance/en", "{\"success\":true,\"data\":["
                + "{\"code\":\"GONE1\",\"amount\":500,\"totalUnits\":5,\"displayMessage\":\"Valid for 30 days\"}]}");
        HomeActivity home = run.startToHome();
        // Home opens its own pack list here; pickPack then waits for it.
        home.getInsurancePacks();
        BuyInsuranceDialog packs = Wallet.pickPack(0);
        // Counts toasts before the tap, so the check below sees exactly one new toast.
        int toasts = ShadowToast.shownToastCount();
        packs.findViewById(R.id.buyButton).performClick();
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/insurance/en/GONE1/users/me").size() == 2);
        Wallet.settle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(home.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps Withdraw, waits for the withdraw options sheet, picks the option (1 for Paytm, 2 for
     * bank), then waits for the amount dialog that it opens.
     */
    private static WithdrawalAmountDialog withdraw(UserCoinsActivity wallet, int option) {
        wallet.findViewById(R.id.withdrawCoinsButton).performClick();
        Wallet.sheet(wallet, WithdrawOptionsSheetFragment.class).findViewById(option).performClick();
        AppRun.waitUntil(() -> dialog() instanceof WithdrawalAmountDialog);
        return (WithdrawalAmountDialog) dialog();
    }
}
