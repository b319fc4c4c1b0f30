/*
 * Drives the question-factory screens under Robolectric the way a user reaches them: each test
 * starts the app through AppRun, opens the hub from the drawer, and walks on by clicking views and
 * launching the intent the previous screen started. A local server held in run.server records
 * every request by method and path and can be given a different answer before a screen asks for
 * it. That lets each test check both what was sent and how the screens react to empty, non-JSON or
 * refusing answers. The private helpers build on one another (openList and openTopics start from
 * openHub, openAddForm from openTopics), so every test walks the whole path from home to the
 * screen it checks.
 */
package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.questionFactory.QuestionFactoryActivity;
import in.bririria.gold.activities.questionFactory.QuestionFactoryAddQuestionActivity;
import in.bririria.gold.activities.questionFactory.QuestionFactoryListQuestionsActivity;
import in.bririria.gold.activities.questionFactory.QuestionFactorySelectTopicActivity;
import in.bririria.gold.activities.questionFactory.QuestionFactoryShowQuestionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Question factory (J3.1 to J3.5), from the drawer of a returning user, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionFactoryTest {

    /**
     * Replaced in setUp before every test and stopped in tearDown after it.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        // JUnit runs @After methods even when the test throws, so the run is stopped after failing
        // tests too.
        run.stop();
    }

    @Test
    public void hubShowsBannersAndOpensEachCard() {
        QuestionFactoryActivity hub = openHub();
        ViewPager pager = hub.findViewById(R.id.extraViewPager);
        // Banners arrive asynchronously, so the test polls until the adapter holds both pages;
        // reading the first child earlier could find an empty pager.
        AppRun.waitUntil(() -> pager.getAdapter().getCount() == 2);
        // Exactly one banner request means the hub fetched its banners once for this opening.
        assertEquals(1, run.server.requests("GET", "/v1.0/banner/en/questionfactory").size());

        View page = pager.getChildAt(0);
        assertEquals("Write questions, win coins", ((TextView) page.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Every accepted question earns coins. Rules",
                ((TextView) page.findViewById(R.id.descriptionTextView)).getText().toString());
        // Clicking a banner page starts an ACTION_VIEW intent whose data is the rules page under
        // the server's base address.
        page.performClick();
        Intent banner = Screens.started(hub, Screens.action(Intent.ACTION_VIEW));
        assertEquals(run.server.base() + "/question-factory-rules.html", banner.getDataString());

        hub.findViewById(R.id.addQuestionCardView).performClick();
        Screens.started(hub, Screens.component(QuestionFactorySelectTopicActivity.class));
        // cards and statuses are parallel arrays: index 0 clicks the rejected card and expects the
        // list intent to carry "rejected", and so on for accepted and pending.
        int[] cards = {R.id.rejectedQuestionCardView, R.id.acceptedQuestionCardView, R.id.pendingQuestionCardView};
        String[] statuses = {"rejected", "accepted", "pending"};
        for (int c = 0; c < cards.length; c++) {
            hub.findViewById(cards[c]).performClick();
            Intent list = Screens.started(hub, Screens.component(QuestionFactoryListQuestionsActivity.class));
            assertEquals(statuses[c], list.getStringExtra("QuestionStatus"));
        }
    }

    @Test
    public void newUserHasNoQuestionFactoryInTheDrawer() throws Exception {
        // The replace matches the exact text "\"isNewUser\": false", so it only takes effect if
        // the served file spells the field with one space after the colon; otherwise the answer is
        // unchanged.
        String me = new String(Files.readAllBytes(Paths.get("stubs/server/data/v1.0/user/me.json")));
        run.server.answer("GET", "/v1.0/user/me", me.replace("\"isNewUser\": false", "\"isNewUser\": true"));
        HomeActivity home = run.startToHome();
        // menu_4 is the entry openHub clicks; a new user must not see it, while menu_9 is still
        // listed.
        assertFalse(Screens.drawerTitles(home).contains(home.getString(R.string.menu_4)));
        assertTrue(Screens.drawerTitles(home).contains(home.getString(R.string.menu_9)));
    }

    @Test
    public void topicsAreActiveOnesFilteredBySearchAndOpenTheAddForm() {
        QuestionFactorySelectTopicActivity select = openTopics();
        RecyclerView topics = select.findViewById(R.id.topicsRecyclerView);
        assertEquals(4, topics.getAdapter().getItemCount());
        assertEquals("[General Knowledge, Cricket, History, World History]", rowTexts(topics, R.id.topicNameTextView).toString());
        // A null authorization on the recorded request means it was sent with no token header.
        assertNull("topics are asked without the user's token",
                run.server.requests("GET", "/v1.0/topic/tournamentTopics/en").get(0).authorization);

        EditText search = select.findViewById(R.id.searchTextView);
        // "HIS" matches both History and World History, so the filter ignores case and matches
        // inside the name, not only at its start.
        search.setText("HIS");
        assertEquals("[History, World History]", rowTexts(topics, R.id.topicNameTextView).toString());
        search.setText("");
        assertEquals(4, topics.getAdapter().getItemCount());
        // With the "his" filter, row 1 is World History; expecting 8 shows the click takes the
        // topic of the filtered row, not of row 1 in the full list, which is Cricket.
        search.setText("his");
        Screens.row(topics, 1).performClick();
        Intent add = Screens.started(select, Screens.component(QuestionFactoryAddQuestionActivity.class));
        assertEquals(8, add.getIntExtra("QuestionTopic", -1));
    }

    @Test
    public void addPostsTheQuestionForItsTopicAndSaveAndAddClearsTheForm() {
        QuestionFactoryAddQuestionActivity add = openAddForm();
        // The spaces around the question are absent from the posted body, so the form trims the
        // question before sending.
        fill(add, "  Which fort did Shivaji capture first?  ", "Torna", "Raigad", "Sinhagad", "Pratapgad");
        add.findViewById(R.id.btn_save_n_add).performClick();
        // Accepts the dialog raised by the save so the screen can go on before the request is
        // inspected.
        AppRun.confirmDialog();

        JsonObject posted = JsonParser.parseString(
                run.server.requests("POST", "/v1.0/questionfactory/me/questions").get(0).body).getAsJsonObject();
        assertEquals("Which fort did Shivaji capture first?", posted.get("question").getAsString());
        assertEquals("Torna", posted.get("correct").getAsString());
        // The three incorrect options are posted as one JSON array, in the order of their three
        // fields.
        assertEquals("[\"Raigad\",\"Sinhagad\",\"Pratapgad\"]", posted.get("incorrect").toString());
        // Topic 4 is the topic of row 2 in the unfiltered list, the row openAddForm clicks.
        assertEquals(4, posted.get("topic").getAsInt());
        // Save-and-add empties all five fields and leaves the screen open for the next question.
        for (int id : FIELDS) {
            assertEquals("", ((EditText) add.findViewById(id)).getText().toString());
        }
        assertFalse(add.isFinishing());

        fill(add, "Who built the Gol Gumbaz?", "Muhammad Adil Shah", "Akbar", "Shah Jahan", "Tipu Sultan");
        add.findViewById(R.id.btn_save).performClick();
        AppRun.confirmDialog();
        assertEquals(2, run.server.requests("POST", "/v1.0/questionfactory/me/questions").size());
        assertTrue("plain save leaves the form", add.isFinishing());
    }

    @Test
    public void addFormChecksEachFieldBeforeAnythingIsSent() {
        QuestionFactoryAddQuestionActivity add = openAddForm();
        // "What is ?" has 9 characters, one under the shortest accepted question; "Q" plus 120 x's
        // has 121, one over the longest; the 26-character tenToOneTwenty passes, so the later rows
        // reach the option checks.
        String nine = "What is ?";
        String tenToOneTwenty = "Name a fort in Maharashtra";
        // Each row holds five field values and the message resource expected; every row breaks
        // exactly one field, in form order, and the first row shows a question of spaces only
        // counts as empty.
        Object[][] cases = {
                {"   ", "a", "b", "c", "d", R.string.add_question_message_1},
                {nine, "a", "b", "c", "d", R.string.add_question_message_2},
                {"Q" + new String(new char[120]).replace('\0', 'x'), "a", "b", "c", "d", R.string.add_question_message_2},
                {tenToOneTwenty, " ", "b", "c", "d", R.string.add_question_message_3},
                {tenToOneTwenty, "a", "", "c", "d", R.string.add_question_message_4},
                {tenToOneTwenty, "a", "b", "", "d", R.string.add_question_message_5},
                {tenToOneTwenty, "a", "b", "c", "  ", R.string.add_question_message_6},
        };
        for (Object[] c : cases) {
            fill(add, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            add.findViewById(R.id.btn_save).performClick();
            // Each save raises its own dialog; dismissing it before the next row returns the form
            // to use.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(add.getString((Integer) c[5]), ((TextView) dialog.findViewById(R.id.dailog_message)).getText().toString());
            dialog.dismiss();
        }
        // No POST at all proves every failed check stops the save before a request is made.
        assertEquals(0, run.server.requests("POST", "/v1.0/questionfactory/me/questions").size());

        // The question field keeps to one line; exactly 10 characters pass; the server's refusal is shown.
        EditText question = add.findViewById(R.id.questionEditText);
        // The newline is dropped as the text is set, leaving one line.
        question.setText("Who\nwrote it");
        assertEquals("Whowrote it", question.getText().toString());
        // From here the server refuses questions, returning success false with an error text.
        run.server.answer("POST", "/v1.0/questionfactory/me/questions", "{\"success\": false, \"error\": \"Duplicate question\"}");
        // "Who wrote?" has exactly 10 characters, the shortest length the checks accept.
        fill(add, "Who wrote?", "a", "b", "c", "d");
        add.findViewById(R.id.btn_save).performClick();
        AppRun.waitForMessage("Duplicate question");
        assertEquals(1, run.server.requests("POST", "/v1.0/questionfactory/me/questions").size());
        // After the refusal the form keeps what was typed.
        assertEquals("Who wrote?", question.getText().toString());
    }

    // Slip (QuestionFactorySelectTopicActivity): a topics answer with an empty body parsed to null.
    @Test
    public void topicsWithAnEmptyAnswerShowTheErrorAndCloseTheScreen() {
        run.server.answer("GET", "/v1.0/topic/tournamentTopics/en", "");
        QuestionFactoryActivity hub = openHub();
        hub.findViewById(R.id.addQuestionCardView).performClick();
        // Launched directly rather than through openTopics, which waits for rows that an empty
        // answer never produces.
        QuestionFactorySelectTopicActivity select = AppRun.launch(QuestionFactorySelectTopicActivity.class,
                Screens.started(hub, Screens.component(QuestionFactorySelectTopicActivity.class)));
        AppRun.waitForMessage(select.getString(R.string.error_occurred_loading));
        AppRun.confirmDialog();
        // Confirming the error dialog closes the topic screen.
        assertTrue(select.isFinishing());
    }

    // Slip (QuestionFactoryAddQuestionActivity): the watcher's own replace removed the earlier
    // line breaks, and the outer scan then read past the shortened text.
    @Test
    public void pastedQuestionWithSeveralLineBreaksStaysOnOneLine() {
        EditText question = openAddForm().findViewById(R.id.questionEditText);
        // Two line breaks, one at the end, must both go.
        question.setText("Who\nwrote\n");
        assertEquals("Whowrote", question.getText().toString());
    }

    @Test
    public void listShowsTheQuestionsOfAStatusWithTopicNamesAndOpensOne() {
        QuestionFactoryListQuestionsActivity list = openList(R.id.acceptedQuestionCardView);
        RecyclerView questions = list.findViewById(R.id.questionsRecyclerView);
        // The lookup by path finds this request although its recorded path carries
        // ?status=accepted, so the status travels as a query parameter.
        assertEquals("/v1.0/questionfactory/me/questions?status=accepted",
                run.server.requests("GET", "/v1.0/questionfactory/me/questions").get(0).path);
        assertEquals("[Who captained India in the 1983 World Cup?, Which river flows through Varanasi?]",
                rowTexts(questions, R.id.questionTextView).toString());
        // Each row shows the name of its topic; the second row shows Unknown instead of a name.
        assertEquals("[Cricket, Unknown]", rowTexts(questions, R.id.topicNameTextView).toString());

        Screens.row(questions, 0).performClick();
        Intent show = Screens.started(list, Screens.component(QuestionFactoryShowQuestionActivity.class));
        // The Question extra is the question as JSON, carrying the topic name next to its numeric
        // topic.
        JsonObject question = JsonParser.parseString(show.getStringExtra("Question")).getAsJsonObject();
        assertEquals("q1", question.get("qid").getAsString());
        assertEquals(3, question.get("topic").getAsInt());
        assertEquals("Cricket", question.get("topicName").getAsString());
    }

    @Test
    public void emptyListShowsNothingToShow() {
        run.server.answer("GET", "/v1.0/questionfactory/me/questions", "{\"success\": true, \"questions\": []}");
        // No waiting for rows here, because an empty list never gets any.
        QuestionFactoryListQuestionsActivity list = openList(R.id.rejectedQuestionCardView, false);
        View nothing = list.findViewById(R.id.nothingToShowRelativeLayout);
        AppRun.waitUntil(() -> nothing.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.questionsRecyclerView).getVisibility());
    }

    // Slip (QuestionFactoryListQuestionsActivity): a topics answer that is not JSON threw on the
    // background thread.
    @Test
    public void listWithATopicsAnswerThatIsNotJsonShowsTheErrorAndCloses() {
        run.server.answer("GET", "/v1.0/topic/tournamentTopics/en", "Service unavailable");
        QuestionFactoryListQuestionsActivity list = openList(R.id.pendingQuestionCardView, false);
        AppRun.waitForMessage(list.getString(R.string.error_occurred_loading));
        AppRun.confirmDialog();
        assertTrue(list.isFinishing());
        // No questions request was made, so the list asks for topics first and stops when they
        // fail.
        assertTrue(run.server.requests("GET", "/v1.0/questionfactory/me/questions").isEmpty());
    }

    @Test
    public void showDisplaysTheQuestionAndItsAnswersReadOnly() {
        QuestionFactoryListQuestionsActivity list = openList(R.id.pendingQuestionCardView);
        RecyclerView questions = list.findViewById(R.id.questionsRecyclerView);
        Screens.row(questions, 1).performClick();
        QuestionFactoryShowQuestionActivity show = AppRun.launch(QuestionFactoryShowQuestionActivity.class,
                Screens.started(list, Screens.component(QuestionFactoryShowQuestionActivity.class)));
        String[] expected = {"Which river flows through Varanasi?", "Ganga", "Yamuna", "Narmada", "Godavari"};
        for (int f = 0; f < FIELDS.length; f++) {
            EditText field = show.findViewById(FIELDS[f]);
            assertEquals(expected[f], field.getText().toString());
            // Every field must refuse focus, so none can be edited on this screen.
            assertFalse("read-only", field.isFocusable());
        }
    }

    // ---- helpers: the screens as the user reaches them ----

    private static final int[] FIELDS = {R.id.questionEditText, R.id.correctOptionEditText,
            R.id.incorrectOption1EditText, R.id.incorrectOption2EditText, R.id.incorrectOption3EditText};

    private QuestionFactoryActivity openHub() {
        return Screens.fromDrawer(run.startToHome(), R.string.menu_4, QuestionFactoryActivity.class);
    }

    private QuestionFactorySelectTopicActivity openTopics() {
        QuestionFactoryActivity hub = openHub();
        hub.findViewById(R.id.addQuestionCardView).performClick();
        QuestionFactorySelectTopicActivity select = AppRun.launch(QuestionFactorySelectTopicActivity.class,
                Screens.started(hub, Screens.component(QuestionFactorySelectTopicActivity.class)));
        RecyclerView topics = select.findViewById(R.id.topicsRecyclerView);
        // Topics load asynchronously; callers get the screen only once at least one row exists.
        AppRun.waitUntil(() -> topics.getAdapter().getItemCount() > 0);
        return select;
    }

    private QuestionFactoryAddQuestionActivity openAddForm() {
        QuestionFactorySelectTopicActivity select = openTopics();
        RecyclerView topics = select.findViewById(R.id.topicsRecyclerView);
        // Row 2 of the unfiltered topics is the one whose id, 4, the add tests expect in the
        // posted body.
        Screens.row(topics, 2).performClick();
        return AppRun.launch(QuestionFactoryAddQuestionActivity.class,
                Screens.started(select, Screens.component(QuestionFactoryAddQuestionActivity.class)));
    }

    private QuestionFactoryListQuestionsActivity openList(int card) {
        return openList(card, true);
    }

    /**
     * waitForRows is false for screens expected to stay empty or close on error, where waiting for
     * rows would not end.
     */
    private QuestionFactoryListQuestionsActivity openList(int card, boolean waitForRows) {
        QuestionFactoryActivity hub = openHub();
        hub.findViewById(card).performClick();
        QuestionFactoryListQuestionsActivity list = AppRun.launch(QuestionFactoryListQuestionsActivity.class,
                Screens.started(hub, Screens.component(QuestionFactoryListQuestionsActivity.class)));
        if (waitForRows) {
            RecyclerView questions = list.findViewById(R.id.questionsRecyclerView);
            // The adapter is checked for null first, since it may not be set until the data
            // arrives.
            AppRun.waitUntil(() -> questions.getAdapter() != null && questions.getAdapter().getItemCount() > 0);
        }
        return list;
    }

    /**
     * values must be given in FIELDS order: question, correct option, then the three incorrect
     * ones; fewer than five throws an ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity form, String... values) {
        for (int f = 0; f < FIELDS.length; f++) {
            ((EditText) form.findViewById(FIELDS[f])).setText(values[f]);
        }
    }

    private static List<String> rowTexts(RecyclerView list, int textId) {
        // Laying the list out first creates the view holders; findViewHolderForAdapterPosition
        // returns null for rows not laid out.
        Screens.laidOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
