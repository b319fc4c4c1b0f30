/*
 * Displays one question-factory question that arrives as JSON in the "Question" intent extra. The
 * question, its correct answer and the first three incorrect answers are filled into the layout's
 * text fields.
 */
package in.bririria.gold.activities.questionFactory;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.questionFactory.QuestionFactoryQuestion;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.customviews.BriririaToolbar;

public class QuestionFactoryShowQuestionActivity extends AppCompatActivity {

    BriririaToolbar briririaToolbar;
    BriririaApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory_show_question);

        application = (BriririaApplication)getApplicationContext();

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar
                .setZInnerToolbar(getResources().getString(R.string.view_question_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        finish();
                    }
                });

        String questionJson = getIntent().getStringExtra("Question");
        Gson gson = new Gson();
        // The extra must be present: Gson returns null for a null string, and the setText calls
        // below would then throw.
        QuestionFactoryQuestion question = gson.fromJson(questionJson, QuestionFactoryQuestion.class);

        EditText questionEditText = findViewById(R.id.questionEditText);
        EditText correctOptionEditText = findViewById(R.id.correctOptionEditText);
        EditText incorrectOption1EditText = findViewById(R.id.incorrectOption1EditText);
        EditText incorrectOption2EditText = findViewById(R.id.incorrectOption2EditText);
        EditText incorrectOption3EditText = findViewById(R.id.incorrectOption3EditText);

        questionEditText.setText(question.getQuestion());

        correctOptionEditText.setText(question.getCorrect());

        // The incorrect list must hold at least three entries; fewer throws
        // IndexOutOfBoundsException, and entries past the third are not shown.
        incorrectOption1EditText.setText(question.getIncorrect().get(0));
        incorrectOption2EditText.setText(question.getIncorrect().get(1));
        incorrectOption3EditText.setText(question.getIncorrect().get(2));


    }


    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources in this activity are resolved through the context returned by
        // LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

}
