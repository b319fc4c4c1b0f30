package in.bririria.gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.data.models.misc.DrawerMenuItem;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.LocaleHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** Small helpers for the home-screen tests (HomeDrawerTest, HomeNotificationTest, ...). */
class HomeScreens {

    /**
     * Home past its first-run screens: "what's new" and the tab call-outs were seen, so onResume
     * goes on to the update check and the welcome offers. The process-wide update check and
     * caches start empty, as in a fresh process.
     */
    static void pastFirstRun() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showWhatsNew_98", false).putBoolean("showTabInfo", false).commit();
        freshProcess();
    }

    /** The process-wide state that a new process starts with. */
    static void freshProcess() {
        Globals.updateCache = new Globals.UpdateCache();
        Globals.insurancePacks.clear();
        Globals.coinsInfo = null;
        Globals.myMiniTournamentListForLobby.clear();
        Globals.myOnTournamentListForLobby.clear();
        Globals.clearAllGlobals();
        try {
            // FileProvider keeps its roots (made from the first test's cache folder) per process.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app as a tap on a notification does (its intent to SplashActivity) and follows it to Home. */
    static HomeActivity openNotification(AppRun run, Intent notification) {
        run.signedIn();
        LocaleHelper.persist(RuntimeEnvironment.getApplication(), "en");
        notification.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return (HomeActivity) AppRun.follow(AppRun.launch(SplashActivity.class, notification));
    }

    /** Taps the drawer row with this title. */
    static void tapDrawerRow(HomeActivity home, int title) {
        ListView rows = home.findViewById(R.id.navigationListView);
        String text = home.getString(title);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((DrawerMenuItem) rows.getAdapter().getItem(i)).getTitle().equals(text)) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** The next screen that the app started, or null. */
    static Intent nextStarted(Activity any) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(any).getNextStartedActivity();
    }

    /** Whether the screen shows this text, with all its rows laid out on a tall screen. */
    static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 8000);
        return shows(root, text);
    }

    private static boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Waits for a dialog of this class to show and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Dialog> T waitForDialog(Class<T> cls) {
        AppRun.waitUntil(() -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }
}
