/*
 * Drives two finished-tournament result screens under Robolectric. Each test scripts the server's
 * answers, launches the details screen and taps the own-result layout. It then follows into
 * ScorecardActivity and checks both what that screen shows and which scorecard requests it made.
 * The mini test covers the pager of question pages and the details dialog a page opens. The
 * on-tournament test covers the attempts list, fetching one attempt's scorecard and going back to
 * the list. setUp and tearDown give every test its own AppRun, begun at Home and stopped
 * afterwards.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.idle;
import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.ScorecardActivity;
import in.bririria.gold.adapters.TournamentAttemptsAdapter;
import in.bririria.gold.dialogs.ScorecardDetailsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * Scorecards from the server (INVENTORY J2.8): a mini tournament's from its leaderboard row, an
 * on-tournament's from its attempts list. The demo and relive scorecards, handed over by their
 * results, are in DemoReliveTest. The stand-in serves the scorecard's media zipped and encrypted
 * over HTTPS (an image named -WxH is a placeholder of that size).
 */
@RunWith(RobolectricTestRunner.class)
public class ScorecardTest {

    /**
     * Made new in setUp and stopped in tearDown, so scripted answers and recorded requests never
     * carry over from one test to the next.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Both tests start from Home, so the details screens they launch sit on a signed-in app.
        run.startToHomeWhatsNewSeen();
    }

    @After
    public void tearDown() {
        // Stops this test's run before the next test builds a fresh one.
        run.stop();
    }

    @Test
    public void miniTournamentScorecardOpensFromTheOwnLeaderboardRow() {
        // The same key string goes into every scorecard entry's encryptionKey through q below.
        String key = "T1GAyW5FH2ucLaXFZmM0rQ==";
        // The {{now-…}} fields give a quiz that began two hours ago and ended 6900000 ms (115
        // minutes) ago, with results processed. assetsUrl points at the scorecard's zipped media.
        run.server.answer("GET", "/v1.0/mini-tournament/en/77", "{\"success\":true,\"mtid\":77,\"name\":\"Quiz 77\","
                + "\"startTime\":{{now-7200000}},\"endTime\":{{now-6900000}},\"isResultProcessed\":true,"
                + "\"assetsUrl\":\"{{https}}/assets/questions/v1.0/mini-tournament/en/77/users/me/scorecard.zip\"}");
        // Score 1500 and rank 4 match asha's leaderboard row below, and 1500 is the total the
        // scorecard header must show.
        run.server.answer("GET", "/v1.0/mini-tournament/en/77/users/me", "{\"success\":true,\"isRegistered\":true,\"score\":1500,\"rank\":4}");
        run.server.answer("GET", "/v1.0/mini-tournament/en/77/leaderboard", "{\"success\":true,\"leaderboard\":["
                + "{\"rank\":1,\"username\":\"meera\",\"uid\":3,\"score\":3100},{\"rank\":4,\"username\":\"asha\",\"uid\":1001,\"score\":1500}]}");
        // Answered with a bare success so this call, if made, gets a reply.
        run.server.answer("GET", "/v1.0/user/me/insuranceUnits", "{\"success\":true}");
        // Shared tail of each entry: three options with answer 0, the key and leftPad 4.
        String q = ",\"question\":\"Q\",\"options\":[\"a\",\"b\",\"c\"],\"answerIndex\":0,\"encryptionKey\":\"" + key + "\",\"leftPad\":4";
        // Three entries. Entry 0 (factor 2) answers 0, equal to answerIndex, so it is correct; its
        // image name gives a 29x17 placeholder. Entry 1 answers 2, so it is wrong, and entry 2 is
        // skipped. That makes 1 correct of 3.
        run.server.answer("GET", "/v1.0/mini-tournament/en/77/users/me/scorecard", "{\"success\":true,\"scorecard\":["
                + "{\"index\":0,\"factor\":2,\"readTimestamp\":1000,\"responseTimestamp\":3500,\"responseIndex\":0" + q
                + ",\"questionMetadata\":{\"image\":\"s1-29x17.png\"}},"
                + "{\"index\":1,\"factor\":1,\"readTimestamp\":0,\"responseTimestamp\":4000,\"responseIndex\":2" + q + "},"
                + "{\"index\":2,\"factor\":1,\"isSkipped\":true,\"readTimestamp\":0,\"responseIndex\":0" + q + "}]}");

        // The tournamentId extra is a long, 77L; the details screen's requests use it in the /77
        // paths.
        MiniTournamentDetailsActivity details = AppRun.launch(MiniTournamentDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MiniTournamentDetailsActivity.class).putExtra("tournamentId", 77L));
        // The result layout shows only once the details have loaded, so clicking earlier could
        // miss.
        AppRun.waitUntil(() -> details.findViewById(R.id.yourResultLayout).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.yourResultLayout).performClick();
        ScorecardActivity scorecard = (ScorecardActivity) AppRun.follow(details);
        // The pager's adapter is set only after the scorecard arrives; the extra 50 ms lets its
        // pages be built.
        AppRun.waitUntil(() -> ((ViewPager) scorecard.findViewById(R.id.scoreCardViewPager)).getAdapter() != null);
        idle(50);

        // Exactly one fetch: opening the screen must not request the scorecard twice.
        assertEquals(1, run.server.requests("GET", "/v1.0/mini-tournament/en/77/users/me/scorecard").size());
        assertEquals(scorecard.getString(R.string.scorecard_title), text(scorecard, R.id.ztoolbar_2_title));
        // From entry 0 right, entry 1 wrong and entry 2 skipped.
        assertEquals("1/3", text(scorecard, R.id.correctTextView));
        assertEquals("1500", text(scorecard, R.id.totalScoreTextView));
        ViewPager pages = scorecard.findViewById(R.id.scoreCardViewPager);
        assertEquals(3, pages.getAdapter().getCount());
        View first = pages.getChildAt(0);
        // Response time is responseTimestamp minus readTimestamp: 3500 − 1000 = 2500 ms, shown as
        // 2.5s.
        assertEquals("2.5s", text(first, R.id.responseTimeTextView));
        assertEquals("1500", text(first, R.id.yourScoreTextView));
        assertEquals("2x", text(first, R.id.factorTextView));
        ImageView image = first.findViewById(R.id.questionImageView);
        // Width 29 matches the -29x17 in the image name, so the image came out of the zipped media
        // and was decoded.
        assertEquals(29, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Tapping a page opens the ScorecardDetailsDialog for that question.
        first.findViewById(R.id.fragmentLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ScorecardDetailsDialog);
        // The dialog's figures agree with each other: difference 750 times multiplier 2 is the
        // final score 1500.
        assertEquals("250", text(dialog.findViewById(R.id.responseTimeTextView)));
        assertEquals("750", text(dialog.findViewById(R.id.differenceTextView)));
        assertEquals("2x", text(dialog.findViewById(R.id.multiplierTextView)));
        assertEquals("1500", text(dialog.findViewById(R.id.finalScoreTextView)));
    }

    /**
     * The server numbers attempts from 0 (UserStatusResponse's scores, scoringAttempt): each row
     * shows its own attempt's score, the scoring attempt is the highlighted row, and a tap fetches
     * that attempt's scorecard; rows and titles count from 1.
     */
    @Test
    public void onTournamentScorecardOpensFromItsAttemptsList() {
        // Started 25 hours ago, registration closed an hour ago, ended half an hour ago.
        // best-attempt is the policy whose label the screen must show.
        run.server.answer("GET", "/v1.0/on-tournament/en/78", "{\"success\":true,\"otid\":78,\"name\":\"Marathon 78\","
                + "\"startTime\":{{now-90000000}},\"registrationCloseTime\":{{now-3600000}},\"endTime\":{{now-1800000}},"
                + "\"isResultProcessed\":true,\"scoringPolicy\":\"best-attempt\"}");
        // Attempts are keyed "0" and "1". scoringAttempt 1 marks the second row (910) as the one
        // that counts.
        run.server.answer("GET", "/v1.0/on-tournament/en/78/users/me", "{\"success\":true,\"isRegistered\":true,"
                + "\"scores\":{\"0\":640,\"1\":910},\"scoringAttempt\":1,\"score\":910,\"rank\":2}");
        run.server.answer("GET", "/v1.0/on-tournament/en/78/leaderboard", "{\"success\":true,\"leaderboard\":["
                + "{\"rank\":1,\"username\":\"meera\",\"uid\":3,\"score\":990},{\"rank\":2,\"username\":\"asha\",\"uid\":1001,\"score\":910}]}");
        run.server.answer("GET", "/v1.0/user/me/insuranceUnits", "{\"success\":true}");
        // Only attempt 0's scorecard is answered; its one question answers 1, equal to answerIndex
        // 1, so it shows 1/1.
        run.server.answer("GET", "/v1.0/on-tournament/en/78/users/me/0/scorecard", "{\"success\":true,\"scorecard\":["
                + "{\"index\":0,\"factor\":1,\"readTimestamp\":0,\"responseTimestamp\":3600,\"responseIndex\":1,"
                + "\"question\":\"Q\",\"options\":[\"a\",\"b\"],\"answerIndex\":1}]}");

        OnTournamentDetailsActivity details = AppRun.launch(OnTournamentDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnTournamentDetailsActivity.class).putExtra("tournamentId", 78L));
        AppRun.waitUntil(() -> details.findViewById(R.id.yourResultLayout).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.yourResultLayout).performClick();
        // Unlike the mini tournament, the screen first shows the attempts list, so no pager wait
        // is needed before the checks.
        ScorecardActivity scorecard = (ScorecardActivity) AppRun.follow(details);
        idle(50);

        // Before any attempt is chosen, the title is the generic your_attempt string.
        assertEquals(scorecard.getString(R.string.your_attempt), text(scorecard, R.id.ztoolbar_2_title));
        assertEquals(scorecard.getString(R.string.on_tournament_policy_best_attempt), text(scorecard, R.id.scoringPolicyTextView));
        RecyclerView attempts = scorecard.findViewById(R.id.attemptsListRecyclerView);
        // One row per key of scores, with server attempt n shown as "Attempt n+1".
        assertEquals(2, attempts.getAdapter().getItemCount());
        assertEquals("Attempt 1", text(attempts.getChildAt(0), R.id.attemptTextView));
        assertEquals("640", text(attempts.getChildAt(0), R.id.yourScoreTextView));
        assertEquals("Attempt 2", text(attempts.getChildAt(1), R.id.attemptTextView));
        assertEquals("910", text(attempts.getChildAt(1), R.id.yourScoreTextView));
        // Only the scoring attempt's row uses the SELECTED view type.
        assertEquals(TournamentAttemptsAdapter.UNSELECTED, attempts.getAdapter().getItemViewType(0));
        assertEquals(TournamentAttemptsAdapter.SELECTED, attempts.getAdapter().getItemViewType(1));

        // Tapping row 0 requests /0/scorecard, keeping the server's zero-based number while the
        // title counts from 1.
        attempts.getChildAt(0).findViewById(R.id.rowItemLayout).performClick();
        AppRun.waitUntil(() -> scorecard.findViewById(R.id.fullScoreCardView).getVisibility() == View.VISIBLE);
        assertEquals(1, run.server.requests("GET", "/v1.0/on-tournament/en/78/users/me/0/scorecard").size());
        assertEquals("Attempt 1 Scorecard", text(scorecard, R.id.ztoolbar_2_title));
        assertEquals("1/1", text(scorecard, R.id.correctTextView));
        // The total is attempt 0's own 640, not the best score of 910.
        assertEquals("640", text(scorecard, R.id.totalScoreTextView));

        // A key other than Back (volume) keeps the attempt's scorecard on screen.
        scorecard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, scorecard.findViewById(R.id.fullScoreCardView).getVisibility());

        // The screen's back button returns from the scorecard to the list, hiding the scorecard
        // without finishing the activity.
        scorecard.findViewById(R.id.backButton).performClick();
        assertEquals(View.VISIBLE, attempts.getVisibility());
        assertEquals(View.GONE, scorecard.findViewById(R.id.fullScoreCardView).getVisibility());
        assertFalse(scorecard.isFinishing());
    }
}
