package in.bririria.gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gameserver.GameServerStandIn;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the app as Android runs it, here in Robolectric, against the game-server stand-in. Used by
 * the start (AppStart) and by the tests.
 */
public class AppRun {

    public final GameServerStandIn server;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** How often the app has ended its process with System.exit (while this class's guard was in place). */
    public static volatile int exits;

    /**
     * On Android System.exit ends the app's process; here it would end the test JVM. The app's
     * calls become an exception that ends what the app was doing, and are counted. Robolectric
     * loads this class once for each of its sandboxes (test classes of other configurations), so
     * each run puts its own guard in place, which counts in its own exits.
     */
    private static final SecurityManager EXIT_GUARD = new SecurityManager() {
        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                if (frame.getClassName().startsWith("in.bririria.") && !frame.getClassName().startsWith(AppRun.class.getName())) {
                    exits++;
                    throw new SecurityException("System.exit(" + status + ") by the app");
                }
            }
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    };

    public AppRun(Path data) throws IOException {
        System.setSecurityManager(EXIT_GUARD);
        closeScreens();
        server = new GameServerStandIn(data).start();
        // The setting: every host that the code names points at the stand-in on this machine.
        ApiEndpoints.GCP_API_URL = server.base() + "/apiUrl";
        ApiEndpoints.AWS_API_URL = server.base() + "/url.json";
        ApiEndpoints.SERVER_STATUS_URL = server.base() + "/serverstatus";
        ApiEndpoints.BASE_URL = server.base();
        ApiEndpoints.BASE_GAMEPLAY_WS_URL = server.webSocketBase();
        ApiEndpoints.BASE_REALTIME_WS_URL = ApiEndpoints.BASE_GAMEPLAY_WS_URL;
        ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL = server.base() + "/icons/%s.png";
        // https URLs in data (tournament assets) are the stand-in's, with its own certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(GameServerStandIn.trustingSocketFactory());
        GoogleSignIn.reset();
        freshProcess();
    }

    /**
     * What the app keeps in statics, which outlive one test in this JVM, as a new process has it:
     * no session, empty caches and lists, no skew from the clock of an earlier test's stand-in
     * (the stand-in's clock is the machine's; a test that moves it has the app measure it again).
     */
    private static void freshProcess() {
        BriririaAuth.getInstance().logout();
        Globals.clearAllGlobals();
        Globals.onTournamentMinArrayList = new ArrayList<>();
        Globals.updateCache = new Globals.UpdateCache();
        Globals.insurancePacks.clear();
        Globals.coinsInfo = null;
        ReflectionHelpers.setStaticField(BriririaClock.class, "skew", 0L);
        // FileProvider keeps its roots (made from the first test's cache folder) per process.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Closes the screens (as Android would on leaving: their timers and sockets stop), then stops
     * the stand-in once the calls still in flight have finished.
     */
    public void stop() {
        closeScreens();
        settle();
        server.stop();
    }

    /**
     * Lets the calls still in flight finish against this stand-in (no new request for 700 ms), so
     * that none of them ends in the next test, whose main looper is the same.
     */
    public void settle() {
        int[] seen = {-1};
        long[] since = {0};
        waitUntil(() -> {
            int count = server.requests().size();
            long now = System.currentTimeMillis();
            if (count != seen[0]) {
                seen[0] = count;
                since[0] = now;
            }
            return now - since[0] > 700;
        });
    }

    public AppRun() throws IOException {
        this(GameServerStandIn.DEFAULT_DATA);
    }

    /** A user who signed in on this device before. */
    public void signedIn() {
        GoogleSignIn.setSignedInAccount("asha@example.com", "google-id-token-asha");
    }

    /** The user has seen the "what's new" pages, which Home otherwise opens on top of itself. */
    public static void whatsNewSeen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showWhatsNew_98", false).commit();
    }

    /**
     * Home past its first-run screens: "what's new" and the tab call-outs were seen, so its
     * onResume goes on to the update check and the welcome offers.
     */
    public static void pastFirstRun() {
        whatsNewSeen();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showTabInfo", false).commit();
    }

    /** As startToHome, for a user who has seen "what's new"; screens started on the way are not followed. */
    public HomeActivity startToHomeWhatsNewSeen() {
        whatsNewSeen();
        HomeActivity home = startToHome();
        dropStarted();
        return home;
    }

    /** Forgets the screens started so far, without launching them. */
    public static void dropStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /**
     * A returning user: signed in before, language chosen. Launches the app from its launcher and
     * follows start-up to the home screen, with both lobbies loaded.
     */
    public HomeActivity startToHome() {
        signedIn();
        LocaleHelper.persist(RuntimeEnvironment.getApplication(), "en");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.bririria.gold");
        HomeActivity home = (HomeActivity) follow(launch(SplashActivity.class, launch));
        waitUntil(() -> server.requests("GET", "/v1.0/mini-tournament/en/lobby").size() > 0
                && server.requests("GET", "/v1.0/on-tournament/en/lobby").size() > 0);
        return home;
    }

    /** Runs the main looper until the condition holds, while background threads talk to the stand-in. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (SecurityException appEnded) {
                // The app ended its process in a callback (see exits); the run goes on.
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an activity as Android would: created, started, resumed and visible. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Pauses and destroys every screen launched so far, as Android does once a run is over, so
     * that no lobby timer of an earlier test keeps calling the stand-in of a later one.
     */
    public static void closeScreens() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that cannot close cleanly is left as it is
            }
        }
        screens.clear();
    }

    /** Waits until the activity starts another screen of the app, then launches it with its intent. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            return launch(cls, next[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the positive button of the dialog on top, as the user would. */
    public static void confirmDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_pos) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_pos).getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_pos).performClick();
    }

    /** Waits for a dialog of this class to show and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T waitForDialog(Class<T> cls) {
        waitUntil(() -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    /** Waits for the app's CustomDialog with this message to show and returns it. */
    public static CustomDialog waitForMessage(String message) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(Screens.text(ShadowDialog.getLatestDialog(), R.id.dailog_message)));
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    /** Writes a PNG of what the activity shows. */
    public static File screenshot(Activity activity, File folder, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        int width = 720, height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        folder.mkdirs();
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The frames with method a that the app sent on this socket path of the stand-in, oldest first. */
    public List<JsonObject> sent(String path, int a) {
        List<JsonObject> found = new ArrayList<>();
        for (String text : server.sockets().received(path)) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            if (frame.get("a").getAsInt() == a) found.add(frame.getAsJsonObject("b"));
        }
        return found;
    }

    /** Waits as waitUntil does, telling what it waited for and what went on if in vain. */
    public void await(String what, BooleanSupplier condition) {
        try {
            waitUntil(condition);
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + what + "; clock " + (BriririaClock.getCurrentTimestamp() - server.now()) + "; requests " + server.requests()
                    + "; frames " + server.sockets().frames(), e);
        }
    }

    /**
     * The device's time changed: the app measures the stand-in's clock again. Returns once the sync
     * that this change started has ended and its skew broadcast has been handled; the clock's queue
     * sends its requests one after another, so any sync started before it has ended too.
     */
    public void syncClock() {
        RequestQueue clockQueue = ReflectionHelpers.getStaticField(BriririaClock.class, "requestQueue");
        // Each sync queues one request five times: how many of its sends are still to finish.
        Map<Request<?>, Integer> unfinished = new ConcurrentHashMap<>();
        RequestQueue.RequestEventListener counter = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) unfinished.merge(request, 1, Integer::sum);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) unfinished.computeIfPresent(request, (sent, left) -> left - 1);
        };
        clockQueue.addRequestEventListener(counter);
        long asked = System.currentTimeMillis();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The stand-in's clock stands still while the device's runs on: measured since asked, the
        // app is ahead by no more than the time gone by since then.
        await("clock", () -> {
            long ahead = BriririaClock.getCurrentTimestamp() - server.now();
            return !unfinished.isEmpty() && unfinished.values().stream().allMatch(left -> left == 0)
                    && ahead > -250 && ahead < System.currentTimeMillis() - asked + 250;
        });
        clockQueue.removeRequestEventListener(counter);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
