/*
 * Robolectric tests that drive the demo and relive quizzes through the real screens: tournament
 * details, then lobby, then questions, then results and scorecard. They run against a local server
 * held by AppRun. Each test registers its replies with run.server.answer and checks what the app
 * sent with run.server.requests. setUp brings the app to Home and tearDown stops it, so no server
 * reply or screen carries over between tests. Several tests skip the earlier screens and launch
 * the lobby or the questions screen directly, with the intent extras that the earlier screen would
 * pass. The tap helper records wall-clock bounds around each click, and assertAnswerTime checks
 * the scorecard timestamps against those bounds.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.idle;
import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import gameserver.TournamentPlay;
import in.bririria.gold.activities.tournaments.DemoReliveLobbyActivity;
import in.bririria.gold.activities.tournaments.DemoReliveQuestionsActivity;
import in.bririria.gold.activities.tournaments.DemoResultsActivity;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.MiniTournamentReliveResultsActivity;
import in.bririria.gold.activities.tournaments.ScorecardActivity;
import in.bririria.gold.adapters.OptionsAdapter;
import in.bririria.gold.data.models.tournaments.ScorecardResponse.ScorecardEntry;
import in.bririria.gold.util.customviews.QuestionView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Demo and relive quizzes: lobby, play, results (INVENTORY J2.4 to J2.7), against the game-server
 * stand-in, which serves each question list's media zipped and encrypted over HTTPS
 * ({{https}}/assets/questions<path of the list>.zip; an image named -WxH is a placeholder of that size).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoReliveTest {

    /** Question keys as the server hands them out (Base64 of 16 bytes). */
    private static final String KEY_1 = "mw6yd3W6zGUl2iPgvOft5Q==", KEY_2 = "/xe9Yvq8C3HpdLxh1rLpQg==";

    /**
     * Holds the app and its server for one test only; setUp creates a new one each time.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Each test begins at Home, so the screens below are opened on top of it.
        run.startToHomeWhatsNewSeen();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void demoFromTournamentDetailsPlaysToItsResults() throws Exception {
        // The tournament starts 3600000 ms (one hour) from now and ends 300000 ms after that, so
        // it has not begun and only its demo is on offer.
        tournament(71, "\"startTime\":{{now+3600000}},\"endTime\":{{now+3900000}},\"topic\":7,\"demoAvailable\":true");
        // Two questions. The first has a 37x23 image, factor 1 and right option 2. The second has
        // audio, factor 2 and right option 0, plus a 12x8 picture on option 1 only (option 0's
        // metadata is null).
        run.server.answer("GET", "/v1.0/demo-quiz/en/7", "{\"success\":true,"
                + "\"assetsUrl\":\"{{https}}/assets/questions/v1.0/demo-quiz/en/7.zip\",\"questions\":["
                + "{\"question\":\"Which flag is this?\",\"options\":[\"A\",\"B\",\"C\",\"D\"],\"factor\":1,\"answerIndex\":2,"
                + "\"encryptionKey\":\"" + KEY_1 + "\",\"leftPad\":5,\"questionMetadata\":{\"image\":\"q1-37x23.png\"}},"
                + "{\"question\":\"Whose voice?\",\"options\":[\"E\",\"F\",\"G\",\"H\"],\"factor\":2,\"answerIndex\":0,"
                + "\"encryptionKey\":\"" + KEY_2 + "\",\"leftPad\":9,\"questionMetadata\":{\"audio\":\"q2.mp3\"},"
                + "\"optionsMetadata\":[null,{\"image\":\"o2-12x8.png\"}]}]}");
        byte[] audio = TournamentPlay.placeholder("q2.mp3");
        // The player knows only the clip that the app decrypts from the zip.
        String clip = "data:;base64," + android.util.Base64.encodeToString(audio, android.util.Base64.DEFAULT);
        // Registering a 3000 ms duration for exactly this data source lets ShadowMediaPlayer
        // prepare the clip; a source it has no media info for would not play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));

        MiniTournamentDetailsActivity details = openDetails(71);
        details.findViewById(R.id.demoButton).performClick();
        // Accepts the dialog the demo button opens before the lobby starts.
        AppRun.confirmDialog();
        DemoReliveLobbyActivity lobby = (DemoReliveLobbyActivity) AppRun.follow(details);
        // The footer is hidden for a demo, while the relive lobby fills it with text.
        assertEquals(View.INVISIBLE, lobby.findViewById(R.id.footerTextView).getVisibility());
        // The countdown runs first; the questions come after it.
        AppRun.waitUntil(() -> text(lobby, R.id.countTextView).equals("3"));
        // While the count still shows 3, the demo questions have not been requested yet.
        assertTrue(run.server.requests("GET", "/v1.0/demo-quiz/en/7").isEmpty());

        DemoReliveQuestionsActivity quiz = (DemoReliveQuestionsActivity) AppRun.follow(lobby);
        assertTrue(lobby.isFinishing());
        QuestionView question = quiz.findViewById(R.id.questionView);
        // Lets the first question and its decrypted image bind before they are read.
        idle(50);
        assertEquals("Which flag is this?", text(question, R.id.questionTextView));
        assertEquals("Q1/2", text(question, R.id.questionCountTextView));
        assertEquals("1x", text(quiz, R.id.factorTextView));
        assertImage(question.findViewById(R.id.questionImageView), 37, 23);
        // Option 2 is the right answer at factor 1.
        tap(quiz, 2);

        // Spans the pause between questions, so the second question is showing.
        idle(1000);
        assertEquals("Q2/2", text(question, R.id.questionCountTextView));
        assertEquals("2x", text(quiz, R.id.factorTextView));
        assertEquals(View.VISIBLE, question.findViewById(R.id.soundOptionLayout).getVisibility());
        RecyclerView options = question.findViewById(R.id.optionsRecyclerView);
        // Layout type 1 is the one chosen here, where an option carries a picture; option 1's
        // bitmap is 12 px wide, from the o2-12x8 placeholder.
        assertEquals(1, ((OptionsAdapter) options.getAdapter()).layoutType);
        assertEquals(12, ((OptionsAdapter) options.getAdapter()).list.get(1).bitmap.getWidth());
        // An error code of -1 means no medium failed to decrypt.
        assertEquals("every medium decrypted", Integer.valueOf(-1), question.questionErrorCode);
        // Option 1 is wrong (the right one is 0), so the demo ends with one right answer out of
        // two.
        tap(quiz, 1);

        DemoResultsActivity results = (DemoResultsActivity) AppRun.follow(quiz);
        assertTrue(quiz.isFinishing());
        assertEquals("1/2", text(results, R.id.correctTextView));
        // The response time here is the tenths figure of the scoring rule, so 30 stands for the
        // 300 ms floor.
        int score = Integer.parseInt(text(results, R.id.totalScoreTextView));
        int time = Integer.parseInt(text(results, R.id.responseTimeTextView));
        assertTrue("at least 300 ms: " + time, time >= 30);
        // With one right answer at factor 1 the score is 1000 minus the time figure. For example,
        // a time of 42 gives a score of 958, and 958 + 42 = 1000.
        assertEquals("one right answer at factor 1", 1000, score + time);

        results.findViewById(R.id.scoreboardButton).performClick();
        ScorecardActivity scorecard = (ScorecardActivity) AppRun.follow(results);
        idle(50);
        assertEquals("1/2", text(scorecard, R.id.correctTextView));
        assertEquals(String.valueOf(score), text(scorecard, R.id.totalScoreTextView));
        ViewPager pages = scorecard.findViewById(R.id.scoreCardViewPager);
        assertEquals(2, pages.getAdapter().getCount());
        // The scorecard's first page shows the same 37x23 question image.
        assertImage(pages.getChildAt(0).findViewById(R.id.questionImageView), 37, 23);

        // Retry goes back to the lobby with the same type and topic, and closes the results.
        results.findViewById(R.id.retryButton).performClick();
        Intent retry = shadowOf(results).getNextStartedActivity();
        assertEquals(DemoReliveLobbyActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals("demo", retry.getStringExtra("tournamentType"));
        assertEquals(7, retry.getIntExtra("tournamentTopic", -1));
        assertTrue(results.isFinishing());

        // A fresh results screen from the same intent is used because the first one has already
        // finished after the retry.
        DemoResultsActivity again = AppRun.launch(DemoResultsActivity.class, results.getIntent());
        again.findViewById(R.id.playRealButton).performClick();
        assertTrue(again.isFinishing());
        // Play real only closes the results screen; nothing new is started.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void reliveOfAnEndedTournamentPostsItsScoreAndShowsTheRank() {
        // The tournament ended two hours ago, so only relive is offered. Here the media URL comes
        // with the tournament details, not with the questions, and the disclaimer becomes the
        // lobby header.
        tournament(72, "\"startTime\":{{now-7200000}},\"endTime\":{{now-6900000}},\"topic\":4,\"disclaimer\":\"Relive scores win nothing\","
                + "\"assetsUrl\":\"{{https}}/assets/questions/v1.0/mini-tournament/en/72/relive/questions.zip\"");
        // One question at factor 2; option 1 is right.
        run.server.answer("GET", "/v1.0/mini-tournament/en/72/relive/questions", "{\"success\":true,\"questions\":["
                + "{\"question\":\"Which fort?\",\"options\":[\"Red\",\"Amber\",\"Golconda\"],\"factor\":2,\"answerIndex\":1,"
                + "\"encryptionKey\":\"" + KEY_1 + "\",\"leftPad\":3,\"questionMetadata\":{\"image\":\"r1-41x19.png\"}}]}");
        run.server.answer("POST", "/v1.0/mini-tournament/en/72/relive/me", "{\"success\":true}");
        // The entries arrive out of rank order; the assertions below expect the rank-1 entry in
        // the first row and the rank-3 entry in the third.
        run.server.answer("GET", "/v1.0/mini-tournament/en/72/relive/leaderboard", "{\"success\":true,\"leaderboard\":["
                + "{\"rank\":2,\"username\":\"ravi\",\"uid\":2,\"score\":1500},"
                + "{\"rank\":1,\"username\":\"meera\",\"uid\":3,\"score\":1980},"
                + "{\"rank\":3,\"username\":\"asha\",\"uid\":1001,\"score\":900}]}");
        run.server.answer("GET", "/v1.0/mini-tournament/en/72/relive/me/rank", "{\"success\":true,\"rank\":3}");

        MiniTournamentDetailsActivity details = openDetails(72);
        // The generic button shows the relive label in upper case.
        assertEquals(details.getString(R.string.tournament_relive_tournament).toUpperCase(), text(details, R.id.genericButtonTextView));
        details.findViewById(R.id.genericButton).performClick();
        DemoReliveLobbyActivity lobby = (DemoReliveLobbyActivity) AppRun.follow(details);
        assertEquals("Relive scores win nothing", text(lobby, R.id.headerTextView));
        assertEquals(lobby.getString(R.string.tournament_relive_lobby_text_1), text(lobby, R.id.footerTextView));

        DemoReliveQuestionsActivity quiz = (DemoReliveQuestionsActivity) AppRun.follow(lobby);
        QuestionView question = quiz.findViewById(R.id.questionView);
        idle(50);
        assertEquals("Which fort?", text(question, R.id.questionTextView));
        assertImage(question.findViewById(R.id.questionImageView), 41, 19);
        tap(quiz, 1);
        // After the only question a dialog ends the quiz; confirming it leads to the results.
        AppRun.confirmDialog();

        MiniTournamentReliveResultsActivity results = (MiniTournamentReliveResultsActivity) AppRun.follow(quiz);
        // The score is read from the body the app posted, because the device works it out.
        long score = new Gson().fromJson(run.server.requests("POST", "/v1.0/mini-tournament/en/72/relive/me").get(0).body,
                ScoreBody.class).score;
        // At factor 2 the best possible score is (1000 - 300 / 10) x 2 = 1940, since t is never
        // under 300 ms.
        assertTrue("right answer at factor 2: " + score, score > 0 && score <= 1940);
        assertEquals(String.valueOf(score), text(results, R.id.yourScoreTextView));
        // The rank and the leaderboard load after the screen opens, so both are waited for.
        AppRun.waitUntil(() -> text(results, R.id.yourRankTextView).equals("3"));
        RecyclerView board = results.findViewById(R.id.leaderBoardRecyclerView);
        AppRun.waitUntil(() -> board.getAdapter() != null);
        idle(50);
        assertEquals(3, board.getAdapter().getItemCount());
        assertTrue(rowTexts(board.getChildAt(0)).contains("meera"));
        assertTrue(rowTexts(board.getChildAt(2)).contains("asha"));

        results.findViewById(R.id.scorecardButton).performClick();
        ScorecardActivity scorecard = (ScorecardActivity) AppRun.follow(results);
        idle(50);
        assertEquals("1/1", text(scorecard, R.id.correctTextView));
        assertEquals(String.valueOf(score), text(scorecard, R.id.totalScoreTextView));
        ViewPager pages = scorecard.findViewById(R.id.scoreCardViewPager);
        assertImage(pages.getChildAt(0).findViewById(R.id.questionImageView), 41, 19);
    }

    @Test
    public void deferredReliveEndsWithItsDialogAndPostsNothing() {
        // A deferred tournament whose results are not yet processed.
        tournament(73, "\"startTime\":{{now-7200000}},\"endTime\":{{now-6900000}},\"isDeferred\":true,\"isResultProcessed\":false");
        run.server.answer("GET", "/v1.0/mini-tournament/en/73/relive/questions", "{\"success\":true,\"questions\":["
                + "{\"question\":\"Capital of Goa?\",\"options\":[\"Panaji\",\"Margao\"],\"answerIndex\":0}]}");

        MiniTournamentDetailsActivity details = openDetails(73);
        details.findViewById(R.id.genericButton).performClick();
        DemoReliveLobbyActivity lobby = (DemoReliveLobbyActivity) AppRun.follow(details);
        // The details screen passes this type to the lobby for a deferred relive.
        assertEquals("relive_deferred", lobby.getIntent().getStringExtra("tournamentType"));
        DemoReliveQuestionsActivity quiz = (DemoReliveQuestionsActivity) AppRun.follow(lobby);
        // The only question is answered, which ends the quiz.
        tap(quiz, 0);

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dailog_message);
        // A deferred relive ends with this message instead of a results screen.
        assertEquals(quiz.getString(R.string.tournament_questions_dialog_message_2), message.getText().toString());
        AppRun.confirmDialog();
        assertTrue(quiz.isFinishing());
        assertNull(shadowOf(quiz).getNextStartedActivity());
        // Nothing is posted for a deferred relive.
        assertTrue(run.server.requests("POST", "/v1.0/mini-tournament/en/73/relive/me").isEmpty());
    }

    /**
     * The relive score is worked out on the device: a right answer scores (1000 - t / 10) x factor,
     * where t is the time from showing the question to the tap less 500 ms, never under 300 ms (then
     * 300 to 399 ms); a wrong answer or a question left to time out scores nothing.
     */
    @Test
    public void reliveScoreComesFromTheAnswerTimes() throws Exception {
        run.server.answer("POST", "/v1.0/mini-tournament/en/74/relive/me", "{\"success\":true}");
        // Factors 1, 3, 2 and 5. The taps below answer the first two rightly, the third wrongly,
        // and leave the fourth unanswered.
        String questions = "[{\"question\":\"One?\",\"options\":[\"a\",\"b\"],\"factor\":1,\"answerIndex\":0},"
                + "{\"question\":\"Two?\",\"options\":[\"a\",\"b\"],\"factor\":3,\"answerIndex\":1},"
                + "{\"question\":\"Three?\",\"options\":[\"a\",\"b\"],\"factor\":2,\"answerIndex\":1},"
                + "{\"question\":\"Four?\",\"options\":[\"a\",\"b\"],\"factor\":5,\"answerIndex\":0}]";
        // The intent the lobby starts the quiz with.
        DemoReliveQuestionsActivity quiz = AppRun.launch(DemoReliveQuestionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemoReliveQuestionsActivity.class)
                        .putExtra("tournamentType", "relive").putExtra("tournamentAssetsUrl", "")
                        .putExtra("tournamentQuestions", questions).putExtra("tournamentId", 74L));

        long[] quick = tap(quiz, 0);            // right at once: the 300 ms floor
        idle(1000);
        // tap compares the scorecard times with System.currentTimeMillis, so this delay has to
        // pass on the wall clock; idle alone would not lengthen t.
        Thread.sleep(1300);
        long[] late = tap(quiz, 1);             // right after about 1.3 s
        idle(1000);
        tap(quiz, 0);                           // wrong
        idle(1000);
        // Enough clock time for the fourth question's timer to run out, so it is marked skipped.
        idle(10100);                            // the fourth runs out of time
        AppRun.confirmDialog();

        MiniTournamentReliveResultsActivity results = (MiniTournamentReliveResultsActivity) AppRun.follow(quiz);
        // The results screen receives the scorecard as JSON in its intent.
        List<ScorecardEntry> card = new Gson().fromJson(results.getIntent().getStringExtra("tournamentScorecard"),
                new TypeToken<ArrayList<ScorecardEntry>>() { }.getType());
        assertEquals(4, card.size());
        assertAnswerTime(card.get(0), quick);
        assertAnswerTime(card.get(1), late);
        assertFalse(card.get(2).isSkipped());
        assertTrue(card.get(3).isSkipped());
        // Only the two right answers count; the wrong one and the skipped one add nothing. For
        // example, figures of 35 and 132 give 965 + 868 x 3 = 3569.
        long expected = (1000 - card.get(0).getResponseTime()) + (1000 - card.get(1).getResponseTime()) * 3;
        long posted = new Gson().fromJson(run.server.requests("POST", "/v1.0/mini-tournament/en/74/relive/me").get(0).body,
                ScoreBody.class).score;
        assertEquals(expected, posted);
        // The posted score is also the one handed to the results screen.
        assertEquals(posted, results.getIntent().getLongExtra("TournamentScore", -1));
    }

    @Test
    public void lobbyReportsFailedQuestionsAndFailedAssets() {
        // When the questions request fails, the lobby toasts the server's error text and closes.
        run.server.answer("GET", "/v1.0/mini-tournament/en/75/relive/questions", "{\"success\":false,\"error\":\"Relive is closed\"}");
        DemoReliveLobbyActivity lobby = openLobby(75, "");
        AppRun.waitUntil(lobby::isFinishing);
        assertEquals("Relive is closed", ShadowToast.getTextOfLatestToast());

        // The stand-in has no such zip: the lobby says so and stays.
        run.server.answer("GET", "/v1.0/mini-tournament/en/76/relive/questions", "{\"success\":true,\"questions\":["
                + "{\"question\":\"Q\",\"options\":[\"a\",\"b\"],\"answerIndex\":0}]}");
        // Nothing is served at this path, so the media download fails.
        DemoReliveLobbyActivity second = openLobby(76, run.server.httpsBase() + "/assets/76.zip");
        AppRun.waitUntil(() -> second.getString(R.string.error_occurred_downloading).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /** A quiz left in the second before its next question does not go on to it. */
    @Test
    public void aQuizLeftBetweenQuestionsGoesNoFurther() {
        // Built through a controller so the test can drive the screen's lifecycle by hand.
        ActivityController<DemoReliveQuestionsActivity> screen = Robolectric.buildActivity(DemoReliveQuestionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemoReliveQuestionsActivity.class)
                        .putExtra("tournamentType", "demo").putExtra("tournamentTopic", 7).putExtra("tournamentAssetsUrl", "")
                        .putExtra("tournamentQuestions", "[{\"question\":\"One?\",\"options\":[\"a\",\"b\"],\"answerIndex\":0},"
                                + "{\"question\":\"Two?\",\"options\":[\"a\",\"b\"],\"answerIndex\":1}]")).setup();
        // A tap starts the pause before question two.
        tap(screen.get(), 0);
        // Back in the second before the next question.
        screen.get().onBackPressed();
        // The screen is destroyed during that pause.
        screen.pause().stop().destroy();
        idle(2000);
        // After two seconds the screen still shows question one, so the pending move to question
        // two never ran.
        assertEquals("One?", text(screen.get().findViewById(R.id.questionView), R.id.questionTextView));
    }

    /** The lobby's countdown, cut short when the user leaves, runs again on return and asks for the questions. */
    @Test
    public void lobbyCountdownStartsAgainWhenTheUserComesBack() {
        run.server.answer("GET", "/v1.0/mini-tournament/en/77/relive/questions", "{\"success\":true,\"questions\":["
                + "{\"question\":\"Q\",\"options\":[\"a\",\"b\"],\"answerIndex\":0}]}");
        // A relive lobby with an id and no media URL, under lifecycle control.
        ActivityController<DemoReliveLobbyActivity> lobby = Robolectric.buildActivity(DemoReliveLobbyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemoReliveLobbyActivity.class).putExtra("tournamentType", "relive")
                        .putExtra("tournamentId", 77L).putExtra("tournamentAssetsUrl", "")).setup();
        // Waits until the countdown shows a digit, so it is mid-run when the user leaves.
        AppRun.waitUntil(() -> text(lobby.get(), R.id.countTextView).matches("[321]"));
        // The user leaves for a moment, and comes back.
        lobby.pause().stop();
        lobby.restart().resume();
        // Waits until one questions request has arrived, which shows the restarted countdown ran
        // to its end.
        run.await("questions", () -> run.server.requests("GET", "/v1.0/mini-tournament/en/77/relive/questions").size() == 1);
        lobby.pause().stop().destroy();
    }

    /**
     * A tap rebinds the option rows, and with six options a row may get the holder of another
     * option: a row without a picture still shows none.
     */
    @Test
    public void afterATapARowWithoutPictureShowsNone() {
        // Six options, with a picture on option 1 only; a second question exists so the quiz goes
        // on after the tap.
        run.server.answer("GET", "/v1.0/demo-quiz/en/8", "{\"success\":true,"
                + "\"assetsUrl\":\"{{https}}/assets/questions/v1.0/demo-quiz/en/8.zip\",\"questions\":["
                + "{\"question\":\"Which one?\",\"options\":[\"A\",\"B\",\"C\",\"D\",\"E\",\"F\"],\"answerIndex\":0,"
                + "\"encryptionKey\":\"" + KEY_2 + "\",\"leftPad\":9,\"optionsMetadata\":[null,{\"image\":\"o2-12x8.png\"}]},"
                + "{\"question\":\"And now?\",\"options\":[\"G\",\"H\"],\"answerIndex\":0}]}");
        DemoReliveLobbyActivity lobby = AppRun.launch(DemoReliveLobbyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemoReliveLobbyActivity.class)
                        .putExtra("tournamentType", "demo").putExtra("tournamentTopic", 8).putExtra("tournamentAssetsUrl", ""));
        DemoReliveQuestionsActivity quiz = (DemoReliveQuestionsActivity) AppRun.follow(lobby);
        // The tap on option 3 rebinds the rows; the next lines check that row 0, which has no
        // picture, still shows none after it.
        tap(quiz, 3);
        idle(50);

        RecyclerView options = quiz.findViewById(R.id.optionsRecyclerView);
        View first = Screens.scrolledTo(options, 0);
        assertEquals("A", text(first, R.id.centerTextView));
        assertNull(((ImageView) first.findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.GONE, first.findViewById(R.id.bottomTextView).getVisibility());
    }

    /** A server that sends the assets with no length still gets them downloaded and shown. */
    @Test
    public void assetsSentWithoutALengthAreDownloaded() throws Exception {
        run.server.answer("GET", "/v1.0/mini-tournament/en/77/relive/questions", "{\"success\":true,\"questions\":["
                + "{\"question\":\"Q\",\"options\":[\"a\",\"b\"],\"answerIndex\":0,"
                + "\"encryptionKey\":\"" + KEY_1 + "\",\"leftPad\":3,\"questionMetadata\":{\"image\":\"q-29x17.png\"}}]}");
        // Fetches the encrypted zip from the same server over plain HTTP, so it can be resent
        // below without a length.
        byte[] zip = new URL(run.server.base() + "/assets/questions/v1.0/mini-tournament/en/77/relive/questions.zip").openStream().readAllBytes();
        // A server that streams the zip (chunked) and so sends no length.
        HttpServer streaming = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        streaming.createContext("/", exchange -> {
            // With the JDK HttpServer a length of 0 means chunked transfer, so no Content-Length
            // header is sent.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        streaming.start();
        try {
            // Every path on this server returns the zip, so the file name is irrelevant.
            DemoReliveLobbyActivity lobby = openLobby(77, "http://127.0.0.1:" + streaming.getAddress().getPort() + "/77.zip");
            DemoReliveQuestionsActivity quiz = (DemoReliveQuestionsActivity) AppRun.follow(lobby);
            idle(50);
            assertImage(quiz.findViewById(R.id.questionImageView), 29, 17);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            streaming.stop(0);
        }
    }

    /** The quiz's media player is released once its screen is gone. */
    @Test
    public void closingTheQuizReleasesItsPlayer() {
        DemoReliveQuestionsActivity quiz = AppRun.launch(DemoReliveQuestionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemoReliveQuestionsActivity.class)
                        .putExtra("tournamentType", "relive").putExtra("tournamentAssetsUrl", "").putExtra("tournamentId", 78L)
                        .putExtra("tournamentQuestions", "[{\"question\":\"One?\",\"options\":[\"a\",\"b\"],\"answerIndex\":0}]"));
        // Reads the question view's private mediaPlayer field by reflection.
        MediaPlayer player = ReflectionHelpers.getField(quiz.findViewById(R.id.questionView), "mediaPlayer");
        AppRun.closeScreens();
        // END is the state ShadowMediaPlayer reports once release() has been called.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * Only the score field of the posted body is read; Gson skips the other JSON fields.
     */
    private static class ScoreBody {
        long score;
    }

    /** The lobby as a tournament's relive button opens it. */
    private DemoReliveLobbyActivity openLobby(long mtid, String assetsUrl) {
        // Passes an empty disclaimer, unlike the details screen, which passes the tournament's
        // own.
        return AppRun.launch(DemoReliveLobbyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemoReliveLobbyActivity.class).putExtra("tournamentType", "relive")
                        .putExtra("tournamentId", mtid).putExtra("tournamentAssetsUrl", assetsUrl).putExtra("tournamentDisclaimer", ""));
    }

    /** The stand-in's answers for a mini tournament that nobody here registered for. */
    private void tournament(long mtid, String fields) {
        // Registers four replies: the details (with fields spliced in after the name), not
        // registered, an empty leaderboard and the insurance units. For mtid 71 the first reply
        // begins {"success":true,"mtid":71,"name":"Quiz 71",.
        run.server.answer("GET", "/v1.0/mini-tournament/en/" + mtid, "{\"success\":true,\"mtid\":" + mtid
                + ",\"name\":\"Quiz " + mtid + "\"," + fields + "}");
        run.server.answer("GET", "/v1.0/mini-tournament/en/" + mtid + "/users/me", "{\"success\":true,\"isRegistered\":false}");
        run.server.answer("GET", "/v1.0/mini-tournament/en/" + mtid + "/leaderboard", "{\"success\":true,\"leaderboard\":[]}");
        run.server.answer("GET", "/v1.0/user/me/insuranceUnits", "{\"success\":true}");
    }

    /** The details screen as a lobby card opens it, once loaded. */
    private MiniTournamentDetailsActivity openDetails(long mtid) {
        MiniTournamentDetailsActivity details = AppRun.launch(MiniTournamentDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MiniTournamentDetailsActivity.class).putExtra("tournamentId", mtid));
        // Returns only after the screen has asked for both the leaderboard and the registration
        // state; the idle lets their replies bind.
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/mini-tournament/en/" + mtid + "/leaderboard").size() > 0
                && run.server.requests("GET", "/v1.0/mini-tournament/en/" + mtid + "/users/me").size() > 0);
        idle(100);
        return details;
    }

    /** Taps an option; gives the wall-clock time just before and just after the tap. */
    private static long[] tap(Activity quiz, int option) {
        // Lets the options bind before scrolling to the row.
        idle(50);
        View row = Screens.scrolledTo(quiz.findViewById(R.id.optionsRecyclerView), option).findViewById(R.id.optionLayout);
        // The two readings bracket the click, since the app takes its own time stamp somewhere
        // between them.
        long before = System.currentTimeMillis();
        row.performClick();
        return new long[] {before, System.currentTimeMillis()};
    }

    /** t = tap - 500 ms from the question's showing, raised to 300 to 399 ms when under 300 ms. */
    private static void assertAnswerTime(ScorecardEntry entry, long[] tap) {
        // t is the time the scorecard records between showing the question and the answer.
        long t = entry.responseTimestamp - entry.readTimestamp;
        // The tap's bounds are shifted by the same 500 ms and made relative to the read time.
        long earliest = tap[0] - 500 - entry.readTimestamp, latest = tap[1] - 500 - entry.readTimestamp;
        // Example: with read time 0 and a tap between 600 and 700, latest is 200, so only the
        // floor applies and t must be 300 to 399.
        if (latest < 300) {
            assertTrue("floor: " + t, t >= 300 && t < 400);
        } else if (earliest >= 300) {
            assertTrue(earliest + " <= " + t + " <= " + latest, t >= earliest && t <= latest);
        } else {
            // When the bounds straddle 300, as in 280 to 320, either the floor or the tap time may
            // apply, so t must be 300 to 399.
            assertTrue("floor or tap: " + t, t >= 300 && t <= Math.max(latest, 399));
        }
    }

    private static void assertImage(ImageView view, int width, int height) {
        assertEquals(View.VISIBLE, view.getVisibility());
        // The cast fails the test if the view holds no bitmap drawable.
        Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    private static String rowTexts(View row) {
        StringBuilder all = new StringBuilder();
        // Joins every text in the row, so a name can be found wherever the row shows it.
        collect(row, all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // Every TextView adds its text followed by '|', in depth-first order.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Recursion reaches TextViews nested at any depth.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), all);
        }
    }
}
