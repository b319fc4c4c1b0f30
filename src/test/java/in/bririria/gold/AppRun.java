package in.bririria.gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import gameserver.GameServerStandIn;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.LocaleHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android runs it, here in Robolectric, against the game-server stand-in. Used by
 * the start (AppStart) and by the tests.
 */
public class AppRun {

    public final GameServerStandIn server;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    public AppRun(Path data) throws IOException {
        closeScreens();
        server = new GameServerStandIn(data).start();
        // The setting: every host that the code names points at the stand-in on this machine.
        ApiEndpoints.GCP_API_URL = server.base() + "/apiUrl";
        ApiEndpoints.AWS_API_URL = server.base() + "/url.json";
        ApiEndpoints.SERVER_STATUS_URL = server.base() + "/serverstatus";
        ApiEndpoints.BASE_URL = server.base();
        ApiEndpoints.BASE_GAMEPLAY_WS_URL = server.base().replace("http", "ws");
        ApiEndpoints.BASE_REALTIME_WS_URL = ApiEndpoints.BASE_GAMEPLAY_WS_URL;
        ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL = server.base() + "/icons/%s.png";
        GoogleSignIn.reset();
    }

    public AppRun() throws IOException {
        this(GameServerStandIn.DEFAULT_DATA);
    }

    /** A user who signed in on this device before. */
    public void signedIn() {
        GoogleSignIn.setSignedInAccount("asha@example.com", "google-id-token-asha");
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
            shadowOf(Looper.getMainLooper()).idle();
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
}
