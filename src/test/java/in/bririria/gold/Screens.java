package in.bririria.gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.data.models.misc.DrawerMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Small helpers for reaching screens as the user does: the home drawer and what a screen starts. */
class Screens {

    /** Opens the drawer, taps the row with this title and launches the screen it starts. */
    static <T extends Activity> T fromDrawer(HomeActivity home, int titleRes, Class<T> screen) {
        home.findViewById(R.id.menuImageView).performClick();
        ListView menu = home.findViewById(R.id.navigationListView);
        int row = drawerTitles(home).indexOf(home.getString(titleRes));
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        return AppRun.launch(screen, started(home, component(screen)));
    }

    static List<String> drawerTitles(HomeActivity home) {
        ListView menu = home.findViewById(R.id.navigationListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((DrawerMenuItem) menu.getAdapter().getItem(i)).getTitle());
        }
        return titles;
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
}
