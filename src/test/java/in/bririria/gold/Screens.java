package in.bririria.gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.data.models.misc.DrawerMenuItem;
import in.bririria.gold.util.LocaleHelper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Small helpers for reaching screens as the user does (the home drawer, what a screen starts) and reading them. */
class Screens {

    /** Opens the drawer, taps the row with this title and launches the screen it starts. */
    static <T extends Activity> T fromDrawer(HomeActivity home, int titleRes, Class<T> screen) {
        home.findViewById(R.id.menuImageView).performClick();
        tapDrawerRow(home, titleRes);
        return AppRun.launch(screen, started(home, component(screen)));
    }

    /** Taps the drawer row with this title. */
    static void tapDrawerRow(HomeActivity home, int titleRes) {
        ListView menu = home.findViewById(R.id.navigationListView);
        int row = drawerTitles(home).indexOf(home.getString(titleRes));
        if (row < 0) throw new AssertionError("no drawer row " + home.getString(titleRes));
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> drawerTitles(HomeActivity home) {
        ListView menu = home.findViewById(R.id.navigationListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((DrawerMenuItem) menu.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Launches the app as a tap on a notification does (its intent to SplashActivity) and follows it to Home. */
    static HomeActivity openNotification(AppRun run, Intent notification) {
        run.signedIn();
        LocaleHelper.persist(RuntimeEnvironment.getApplication(), "en");
        notification.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return (HomeActivity) AppRun.follow(AppRun.launch(SplashActivity.class, notification));
    }

    static Predicate<Intent> component(Class<? extends Activity> cls) {
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
    }

    static Predicate<Intent> action(String action) {
        return i -> action.equals(i.getAction());
    }

    /** Waits until the activity starts something matching the test, passing over others (e.g. "what's new"). */
    static Intent started(Activity from, Predicate<Intent> test) {
        Intent[] found = new Intent[1];
        AppRun.waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (test.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next screen that the app started, or null. */
    static Intent nextStarted(Activity any) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(any).getNextStartedActivity();
    }

    /** Lays a list out on a phone-sized screen so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row at this position once the list, as the screen lays it out, has scrolled to it. */
    static View scrolledTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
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

    /** The text of the TextView with this id in the activity, view or dialog. */
    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper on by this much of its clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The lobby's card (its clickable root) showing that tournament name, once laid out. */
    static View lobbyCard(Activity home, String name) {
        View root = home.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 6000);
        for (View view : all(root)) {
            if (view.getId() == R.id.nameTextView && name.equals(((TextView) view).getText().toString())) {
                for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
                    if (up.getId() == R.id.rootFrameLayout) return up;
                }
            }
        }
        return null;
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    /** The clickable layout of option i of the question on screen. */
    static View option(Activity activity, int i) {
        RecyclerView options = activity.findViewById(R.id.optionsRecyclerView);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2000);
        return options.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.optionLayout);
    }
}
