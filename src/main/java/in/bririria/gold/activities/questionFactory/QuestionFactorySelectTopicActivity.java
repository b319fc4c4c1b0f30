/*
 * Lets the user browse and search the active question-factory topics. onCreate binds a
 * TopicsAdapter to the empty topics list, starts fetchTopics and attaches a search watcher.
 * fetchTopics loads the topics on a worker thread, then on the UI thread drops inactive entries
 * and stores the result in topics. That list is the full set shown with an empty search and the
 * source that filterTopics searches. The watcher points the adapter's list at either a filtered
 * copy or the full list.
 */
package in.bririria.gold.activities.questionFactory;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.TopicsAdapter;
import in.bririria.gold.data.models.questionFactory.QuestionFactoryTopicsResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.ArrayList;

public class QuestionFactorySelectTopicActivity extends AppCompatActivity {

    BriririaToolbar briririaToolbar;
    BriririaApplication application;
    CustomDialog dialog;

    EditText searchTextView;

    RecyclerView topicsRecyclerView;
    TopicsAdapter topicsAdapter;
    ImageView closeIcon;

    /**
     * Full list of active topics; it starts empty so the adapter can be bound before the load
     * finishes, and fetchTopics replaces it.
     */
    ArrayList<QuestionFactoryTopicsResponse.Topic> topics = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory_select_topic);

        application = (BriririaApplication)getApplicationContext();

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar
                .setZInnerToolbar(getResources().getString(R.string.add_question_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        finish();
                    }
                });

        closeIcon = findViewById(R.id.close_topics);

        // The close icon leaves the screen the same way the toolbar back button does.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        topicsRecyclerView = findViewById(R.id.topicsRecyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);

        topicsRecyclerView.setHasFixedSize(true);
        topicsRecyclerView.setLayoutManager(llm);

        // The adapter's topics field is reassigned later rather than this list being filled in
        // place.
        topicsAdapter = new TopicsAdapter(topics, QuestionFactorySelectTopicActivity.this);

        topicsRecyclerView.setAdapter(topicsAdapter);

        fetchTopics();

        searchTextView = findViewById(R.id.searchTextView);
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0) {
                    // Each keystroke filters the full topics list, not the adapter's current list,
                    // so deleting characters widens the results again.
                    topicsAdapter.topics = filterTopics(searchTextView.getText().toString());
                    topicsAdapter.notifyDataSetChanged();
                } else {
                    // Clearing the search restores the full list object itself rather than a copy.
                    topicsAdapter.topics = topics;
                    topicsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Same worker-thread pattern as the questions screen: the blocking GET runs off the UI thread,
     * and the Gson result or null goes back through runOnUiThread. A failure shows an error dialog
     * whose OK button closes the screen.
     */
    private void fetchTopics() {
        showDialog(getResources().getString(R.string.loading));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final String response = Functions.makeGetRequest(String.format(ApiEndpoints.getQuestionFactoryListTopicsUrl(), application.userDetails.getLanguagePreference()));
                Gson gson = new Gson();
                // An empty body parses to null and a malformed one throws; both take the error
                // dialog below.
                QuestionFactoryTopicsResponse parsedResponse = null;
                try {
                    parsedResponse = gson.fromJson(response, QuestionFactoryTopicsResponse.class);
                } catch (Exception e) {
                }
                final QuestionFactoryTopicsResponse finalResponse = parsedResponse;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(finalResponse != null && finalResponse.isSuccess()) {
                            // Cancelled in both branches so the progress dialog is gone before the
                            // list or the error dialog appears.
                            cancelDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drop inactive topics
                                    for(int i = finalResponse.topics.size() - 1; i >= 0; i--) {
                                        // Walking from the end means remove(i) only shifts entries
                                        // already checked. With [A inactive, B inactive], i=1
                                        // removes B, then i=0 removes A, and none is skipped.
                                        if(!finalResponse.topics.get(i).active) {
                                            finalResponse.topics.remove(i);
                                        }
                                    }
                                    topics = finalResponse.topics;
                                    // The adapter gets the full list even if search text was typed
                                    // during the load, so the shown list ignores that text until
                                    // it changes again.
                                    topicsAdapter.topics = topics;
                                    topicsAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            cancelDialog();
                            new CustomDialog(QuestionFactorySelectTopicActivity.this, CustomDialog.ERROR_TYPE)
                                    .setTitleText(getResources().getString(R.string.error))
                                    .setContentText(getResources().getString(R.string.error_occurred_loading))
                                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                            finish();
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




    void cancelDialog() {
        try {
            if (dialog != null) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        }catch (Exception e){
            // A failure while dismissing closes the screen.
            finish();
        }
    }

    void showDialog(String message) {
        dialog = new CustomDialog(QuestionFactorySelectTopicActivity.this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Case-insensitive substring match that keeps the server's order. Example: "sic" matches
     * "Physics" because both sides are lowercased first. An empty search matches every topic,
     * though the watcher never calls this with one.
     */
    private ArrayList<QuestionFactoryTopicsResponse.Topic> filterTopics(String searchText) {
        ArrayList<QuestionFactoryTopicsResponse.Topic> filteredTopics = new ArrayList<>();
        for(QuestionFactoryTopicsResponse.Topic topic: topics) {
            if(topic.name.toLowerCase().contains(searchText.toLowerCase())) {
                filteredTopics.add(topic);
            }
        }
        return filteredTopics;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources in this activity are resolved through the context returned by
        // LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
