package in.bririria.gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gocashfree.cashfreesdk.CFPaymentService;
import com.paytm.pgsdk.TransactionManager;
import com.razorpay.Checkout;

import gameserver.GameServerStandIn;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.wallet.CouponsActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.dialogs.BuyInsuranceDialog;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.dialogs.PaymentAmountDialog;
import in.bririria.gold.util.Globals;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.Consumer;

/** The user's steps in the wallet (UserCoinsActivity and the screens it opens), for the wallet tests. */
class Wallet {

    /** Forgets what earlier tests left in the billing stand-ins' counters (AppRun empties the app's caches). */
    static void reset() {
        Checkout.resetForTest();
        TransactionManager.resetForTest();
        CFPaymentService.resetForTest();
    }

    /** The stand-in's user (user/me.json) with some fields changed. */
    static String user(Consumer<JsonObject> change) {
        try {
            JsonObject user = JsonParser.parseString(Files.readString(
                    GameServerStandIn.DEFAULT_DATA.resolve("v1.0/user/me.json"))).getAsJsonObject();
            change.accept(user);
            return user.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** From Home, taps the wallet icon and waits until the wallet has loaded what it asks for. */
    static UserCoinsActivity open(AppRun run, HomeActivity home) {
        int before = run.server.requests("GET", "/v1.0/user/me").size();
        home.findViewById(R.id.walletImageView).performClick();
        UserCoinsActivity wallet = (UserCoinsActivity) AppRun.follow(home);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Drops what Home started before (its "what's new" screen), so that the next screen
            // followed is the one the wallet starts.
        }
        RecyclerView coupons = wallet.findViewById(R.id.couponsRecyclerView);
        AppRun.waitUntil(() -> Globals.coinsInfo != null
                && coupons.getAdapter().getItemCount() > 0
                && ReflectionHelpers.getField(wallet, "paymentConfig") != null
                && run.server.requests("GET", "/v1.0/user/me").size() > before);
        settle();
        return wallet;
    }

    /** Idles the main looper a little while, so answers already sent by the stand-in are handled. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        AppRun.waitUntil(() -> System.currentTimeMillis() > end);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether a CustomDialog with this title is showing. */
    static boolean showsTitle(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CustomDialog && d.isShowing() && title.equals(Screens.text(d, R.id.dailog_title))) return true;
        }
        return false;
    }

    /** Once the safety-pack list shows, lays it out and picks the pack at this position. */
    static BuyInsuranceDialog pickPack(int position) {
        AppRun.waitUntil(() -> dialog() instanceof BuyInsuranceDialog);
        BuyInsuranceDialog packs = (BuyInsuranceDialog) dialog();
        RecyclerView list = packs.findViewById(R.id.insurancePackRecyclerView);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.packAmountTextView).performClick();
        return packs;
    }

    /** Lays the view out on a 720 x 1280 screen, so a list binds its rows. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** Taps "Add money" and types the amount. */
    static PaymentAmountDialog addMoney(UserCoinsActivity wallet, String amount) {
        wallet.findViewById(R.id.addCoinsButton).performClick();
        PaymentAmountDialog dialog = (PaymentAmountDialog) dialog();
        ((EditText) dialog.findViewById(R.id.amountEditText)).setText(amount);
        return dialog;
    }

    /** Waits for a bottom sheet (or other dialog fragment) of this class and returns its view. */
    static View sheet(UserCoinsActivity wallet, Class<? extends DialogFragment> type) {
        View[] view = new View[1];
        AppRun.waitUntil(() -> {
            for (Fragment f : wallet.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) view[0] = f.getView();
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** Proceeds from the amount dialog to the payment options and picks one (R.id.option_N). */
    static void pay(UserCoinsActivity wallet, PaymentAmountDialog dialog, int option) {
        dialog.findViewById(R.id.okView).performClick();
        View sheet = sheet(wallet, in.bririria.gold.fragments.PaymentOptionsSheetFragment.class);
        sheet.findViewById(option).performClick();
    }

    /** The coupon screen the amount dialog opened, launched with its intent; result back via {@link #back}. */
    static CouponsActivity coupons(UserCoinsActivity wallet, ShadowActivity.IntentForResult[] request) {
        AppRun.waitUntil(() -> (request[0] = shadowOf(wallet).getNextStartedActivityForResult()) != null);
        shadowOf(wallet).getNextStartedActivity();
        return AppRun.launch(CouponsActivity.class, request[0].intent);
    }

    /** Hands the finished screen's result to the wallet, as Android does. */
    static void back(UserCoinsActivity wallet, ShadowActivity.IntentForResult request, Activity finished) {
        Intent result = shadowOf(finished).getResultIntent();
        shadowOf(wallet).receiveResult(request.intent, shadowOf(finished).getResultCode(), result);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
