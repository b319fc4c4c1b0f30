/*
 * Shows the question-factory questions that have the status named in the launching intent, each
 * labelled with its topic name. onCreate sets up the toolbar and a vertical list, then
 * fetchTopicsMap loads the topic list on a worker thread. On success it hands the topics to
 * fetchQuestions on the UI thread. fetchQuestions builds an id-to-name lookup, requests the
 * questions through the authenticated request helper and binds the labelled questions to a new
 * adapter. Both steps share the single dialog field: each step shows a progress dialog and
 * dismisses it when its result arrives. A failure at either step shows a message and goes back,
 * except that a sign-in error restarts the app.
 */
package in.bririria.gold.activities.questionFactory;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.QuestionFactoryQuestionsAdapter;
import in.bririria.gold.data.models.questionFactory.QuestionFactoryListQuestionsResponse;
import in.bririria.gold.data.models.questionFactory.QuestionFactoryQuestion;
import in.bririria.gold.data.models.questionFactory.QuestionFactoryTopicsResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionFactoryListQuestionsActivity extends AppCompatActivity {

    BriririaToolbar briririaToolbar;
    BriririaApplication application;
    /**
     * Value of the "QuestionStatus" intent extra, appended as-is as the status query parameter; a
     * missing extra is null, which string concatenation writes as "status=null".
     */
    String status;

    QuestionFactoryQuestionsAdapter questionsAdapter;

    RecyclerView questionsRecyclerView;
    RelativeLayout nothingToShowRelativeLayout;

    /**
     * Progress dialog currently held, or null; showDialog replaces it and cancelDialog dismisses
     * and clears it.
     */
    CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory_list_questions);

        application = (BriririaApplication)getApplicationContext();

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar
                .setZInnerToolbar(getResources().getString(R.string.view_questions_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
             @Override
             public void onBackButtonClick() {
                 finish();
             }
        });


        // Read before the loads start because fetchQuestions builds its URL from it.
        status = getIntent().getStringExtra("QuestionStatus");

        questionsRecyclerView = findViewById(R.id.questionsRecyclerView);
        nothingToShowRelativeLayout = findViewById(R.id.nothingToShowRelativeLayout);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);

        questionsRecyclerView.setHasFixedSize(true);
        questionsRecyclerView.setLayoutManager(llm);

        // Questions are requested only after the topics load succeeds, since each question row
        // needs the topic name resolved from that list.
        fetchTopicsMap();
    }



    /**
     * Topic ids map to names, and a later duplicate id overwrites an earlier one. Example: topics
     * [{3, "Physics"}] with questions on topics 3 and 7 give the labels "Physics" and "Unknown".
     * The labels are written into the question objects themselves before they reach the adapter.
     */
    private void fetchQuestions(ArrayList<QuestionFactoryTopicsResponse.Topic> topics) {

        final HashMap<Integer, String> hashMapTopics = new HashMap<Integer, String>();
        for(QuestionFactoryTopicsResponse.Topic topic: topics) {
            hashMapTopics.put(topic.topic, topic.name);
        }

        // fetchTopicsMap has already dismissed its dialog, so this new one does not hide an older
        // one still showing.
        showDialog(getResources().getString(R.string.loading));
        String urlToUse = ApiEndpoints.getQuestionFactoryListQuestionsUrl() + "?status=" + status;
        application.briririaAuth.makeRequest(
                QuestionFactoryListQuestionsActivity.this,
                BriririaAuthenticatedRequest.HTTP_GET,
                urlToUse,
                null
        )
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {
                        // Dismissed before any branch so the progress dialog never stays up over
                        // an error toast or a restart.
                        cancelDialog();
                        // A sign-in error restarts the app instead of showing an error here.
                        if(briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(QuestionFactoryListQuestionsActivity.this);
                        } else if(briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                Gson gson = new Gson();
                                final QuestionFactoryListQuestionsResponse response = gson.fromJson(
                                        briririaAuthenticatedResponse.response,
                                        QuestionFactoryListQuestionsResponse.class
                                );
                                if(response.isSuccess()) {
                                    // An empty list hides the RecyclerView and shows the
                                    // placeholder layout instead.
                                    if(response.getQuestions().size() > 0) {

                                        for(QuestionFactoryQuestion question: response.getQuestions()) {
                                            if(hashMapTopics.containsKey(question.getTopic())) {
                                                question.setTopicName(hashMapTopics.get(question.getTopic()));
                                            } else {
                                                question.setTopicName("Unknown");
                                            }
                                        }

                                        questionsAdapter = new QuestionFactoryQuestionsAdapter(
                                                response.getQuestions(),
                                                QuestionFactoryListQuestionsActivity.this
                                        );

                                        // A new adapter is built on every successful load rather
                                        // than updating an existing one.
                                        questionsRecyclerView.setAdapter(questionsAdapter);
                                        questionsAdapter.notifyDataSetChanged();
                                    } else {
                                        questionsRecyclerView.setVisibility(View.GONE);
                                        nothingToShowRelativeLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // The server's own error text is shown before leaving the
                                    // screen.
                                    Toast.makeText(QuestionFactoryListQuestionsActivity.this, response.getError(), Toast.LENGTH_LONG).show();
                                    onBackPressed();
                                }
                            } catch (Exception e) {
                                // Also reached for an empty body, because Gson returns null for it
                                // and response.isSuccess() then throws.
                                Toast.makeText(QuestionFactoryListQuestionsActivity.this,getString(R.string.error_occurred) , Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        } else {
                            // Any error code other than success or sign-in required ends here.
                            Toast.makeText(QuestionFactoryListQuestionsActivity.this,getString(R.string.error_occurred) , Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    }
                })
                .start();
    }




    /**
     * Makeshift async load: Functions.makeGetRequest returns the response body directly, so it is
     * called on a new thread, and all results go back through runOnUiThread. The URL template is
     * filled by String.format with the user's language preference.
     */
    private void fetchTopicsMap() {
        showDialog(getResources().getString(R.string.loading));

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final String topicsResponse = Functions.makeGetRequest(String.format(ApiEndpoints.getQuestionFactoryListTopicsUrl(), application.userDetails.getLanguagePreference()));
                Gson gson = new Gson();
                // An empty body parses to null and a malformed one throws; both take the error
                // dialog below.
                QuestionFactoryTopicsResponse parsedResponse = null;
                try {
                    parsedResponse = gson.fromJson(topicsResponse, QuestionFactoryTopicsResponse.class);
                } catch (Exception e) {
                }
                final QuestionFactoryTopicsResponse response = parsedResponse;
                // Dialogs and fetchQuestions touch views, so the result is handled on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelDialog();
                        if(response != null && response.isSuccess()) {
                            // This already runs on the UI thread, where runOnUiThread executes its
                            // action immediately, so fetchQuestions starts right away.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fetchQuestions(response.topics);
                                }
                            });
                        } else {
                            // The error dialog's OK button dismisses it and goes back, so the
                            // screen is never left without topics.
                            new CustomDialog(QuestionFactoryListQuestionsActivity.this, CustomDialog.ERROR_TYPE)
                                    .setTitleText(getResources().getString(R.string.error))
                                    .setContentText(getResources().getString(R.string.error_occurred_loading))
                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                            onBackPressed();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }



    /**
     * Does nothing when no dialog is held, so onDestroy can call it after a load has already
     * cleared the field. If dismissing throws, the activity goes back.
     */
    void cancelDialog() {
        try {
            if (dialog != null) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        }catch (Exception e){
            onBackPressed();
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it while a request is running. It overwrites the
     * field without dismissing an earlier dialog, so callers cancel first.
     */
    void showDialog(String message) {
        dialog = new CustomDialog(QuestionFactoryListQuestionsActivity.this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog still showing when the activity is destroyed mid-load.
        cancelDialog();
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
