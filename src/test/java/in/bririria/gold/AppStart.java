package in.bririria.gold;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.activities.user.SelectLanguageActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android starts it (Robolectric is its host): starts the game-server stand-in
 * with its data folder (system property gold.data, default stubs/server/data), launches the launcher
 * activity, signs in with the account of gold.email when the sign-in screen asks, chooses English on
 * the first run, and follows start-up to the home screen. It writes a PNG of each screen into
 * target/screens and asserts nothing: it is the start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun(Paths.get(System.getProperty("gold.data", "stubs/server/data")));
        File screens = new File("target/screens");
        GoogleSignIn.setChosenAccount(System.getProperty("gold.email", "asha@example.com"), "google-id-token-start");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("in.bririria.gold");
        SplashActivity splash = AppRun.launch(SplashActivity.class, launch);
        View signInOptions = splash.findViewById(R.id.signInOptions);
        AppRun.waitUntil(() -> signInOptions.getVisibility() == View.VISIBLE
                || shadowOf(splash).peekNextStartedActivity() != null);
        AppRun.screenshot(splash, screens, "1-splash");
        if (signInOptions.getVisibility() == View.VISIBLE) {
            splash.findViewById(R.id.googleSignInButton).performClick();
            Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
            shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        }
        Activity next = AppRun.follow(splash);
        if (next instanceof SelectLanguageActivity) {
            AppRun.screenshot(next, screens, "2-language");
            next.findViewById(R.id.language_option_1).performClick();
            next.findViewById(R.id.saveButton).performClick();
            AppRun.confirmDialog();
            next = AppRun.follow(next);
        }
        HomeActivity home = (HomeActivity) next;
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/mini-tournament/en/lobby").size() > 0);
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/on-tournament/en/lobby").size() > 0);
        AppRun.screenshot(home, screens, "3-home");
        run.stop();
    }
}
