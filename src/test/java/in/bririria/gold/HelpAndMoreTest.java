/*
 * Drives the help desk and the more menu, each opened from Home's drawer through
 * Screens.fromDrawer, and checks the text they show and the intents they start. A fresh AppRun is
 * built before each test and stopped after it, so server answers and recorded requests never carry
 * over between tests. The help desk test waits for two topic rows, expands and collapses the
 * first, then follows its link and its mail button and checks that the second row hides both. The
 * more menu test walks a table of row ids and expected URLs.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;

import in.bririria.gold.activities.HelpDeskActivity;
import in.bririria.gold.activities.MoreMenuItemsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Help desk (J5.1) and the more menu (J5.2), from the drawer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndMoreTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void helpDeskTopicsExpandAndTheirLinksAndMailOpen() {
        HelpDeskActivity help = Screens.fromDrawer(run.startToHome(), R.string.menu_9, HelpDeskActivity.class);
        RecyclerView topics = help.findViewById(R.id.helpDeskRecyclerView);
        // The topic adapter fills only after the server answers, so reading rows before both exist
        // would find nothing.
        AppRun.waitUntil(() -> topics.getAdapter().getItemCount() == 2);
        View first = Screens.row(topics, 0);
        View second = Screens.row(topics, 1);
        assertEquals("How do I withdraw my winnings?", text(first, R.id.headerTextView));
        assertEquals("Open the wallet and choose withdraw.", text(first, R.id.expandableTextView));

        ExpandableLinearLayout answer = first.findViewById(R.id.expandableLayout);
        assertFalse(answer.isExpanded());
        first.findViewById(R.id.itemRootLayout).performClick();
        // Idling the main looper for a second lets the expand animation run to its end, so
        // isExpanded reports the settled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(answer.isExpanded());
        // A rotation of 90 marks the toggle as expanded, checked within 0.1.
        assertEquals(90f, first.findViewById(R.id.toggleButton).getRotation(), 0.1f);
        // Tapping the toggle collapses the row again, so both the row root and the toggle work the
        // same layout.
        first.findViewById(R.id.toggleButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(answer.isExpanded());

        ViewGroup links = first.findViewById(R.id.linksLayout);
        assertEquals(1, links.getChildCount());
        assertEquals("Withdrawal rules", text(links.getChildAt(0), R.id.stringTextView));
        links.getChildAt(0).findViewById(R.id.stringTextView).performClick();
        // Screens.started returns the intent the activity started that matches the given action.
        Intent link = Screens.started(help, Screens.action(Intent.ACTION_VIEW));
        assertEquals(run.server.base() + "/withdrawal-rules.html", link.getDataString());

        first.findViewById(R.id.emailButtonLayout).performClick();
        Uri mail = Screens.started(help, Screens.action(Intent.ACTION_SENDTO)).getData();
        assertTrue(mail.toString(), mail.toString().startsWith("mailto:support@gameapp.example?"));
        // Uri.getQueryParameter throws on opaque mailto URIs, so everything from the '?' onward is
        // grafted onto a hierarchical http URI to read subject and body.
        Uri fields = Uri.parse("http://mail/" + mail.toString().substring(mail.toString().indexOf('?')));
        assertEquals("How do I withdraw my winnings?", fields.getQueryParameter("subject"));
        // The body starts with the signed-in user's name and uid, joined by an HTML line break.
        assertTrue(fields.getQueryParameter("body"), fields.getQueryParameter("body").startsWith("username: asha<br>uid: 1001"));

        // The second topic carries no links and no mail address, so both sections are gone rather
        // than empty.
        assertEquals(View.GONE, second.findViewById(R.id.linksLayout).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.emailButtonLayout).getVisibility());
    }

    @Test
    public void moreMenuRowsOpenTheirLinksAndTheVersionShows() {
        MoreMenuItemsActivity more = Screens.fromDrawer(run.startToHome(), R.string.menu_10, MoreMenuItemsActivity.class);
        assertEquals("App Version\n4.3.10", text(more.getWindow().getDecorView(), R.id.appVersionTextView));

        String base = run.server.base();
        // Each row pairs a view id with the exact URL its tap must open; the casts below depend on
        // this order.
        Object[][] rows = {
                {R.id.item_how_to_play, base + "/faqs.html"},
                {R.id.item_tnc, base + "/tnc.html"},
                {R.id.item_privacy_policy, base + "/privacy.html"},
                // the stand-in's remote config names none, so the app's default stays
                {R.id.item_responsible_gaming, "https://quizapp.example/responsible-gaming.html"},
                {R.id.item_check_for_updates, base + "/gold?platform=android&cvc=98"},
        };
        // Each tap is checked before the next, so a row that starts nothing fails on its own URL
        // instead of shifting later matches.
        for (Object[] row : rows) {
            more.findViewById((Integer) row[0]).performClick();
            assertEquals(row[1], Screens.started(more, Screens.action(Intent.ACTION_VIEW)).getDataString());
        }
    }
}
