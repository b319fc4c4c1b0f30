/*
 * Collects one multiple-choice question and posts it to the server. The question has its text, one
 * correct answer and three wrong answers, and it is filed under the topic from the QuestionTopic
 * extra. Both buttons call submitQuestion. It validates the trimmed fields in a fixed order, opens
 * a progress dialog through showDialog, and sends the request. It then closes that dialog through
 * cancelDialog before handling the result. The addMore flag, set by the button pressed, decides
 * what follows the success dialog: leave the screen, or clear the fields for another question. A
 * text watcher keeps the question text free of line breaks as it is typed or pasted.
 */
package in.bririria.gold.activities.questionFactory;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.misc.BaseResponse;
import in.bririria.gold.data.models.questionFactory.QuestionFactoryQuestion;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;

public class QuestionFactoryAddQuestionActivity extends AppCompatActivity {

    BriririaApplication application;
    BriririaToolbar briririaToolbar;
    /**
     * Read from the QuestionTopic extra in onCreate. It is -1 when the extra is missing, and that
     * value is sent unchanged with every question submitted from this screen.
     */
    Integer topic;
    /**
     * Holds the progress dialog opened by showDialog so that cancelDialog can close it later.
     * cancelDialog resets it to null.
     */
    CustomDialog dialog;
    EditText questionEditText;
    EditText correctOptionEditText;
    EditText incorrectOption1EditText;
    EditText incorrectOption2EditText;
    EditText incorrectOption3EditText;
    BorderedLayout saveButton;
    BorderedLayout saveAndAddButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory_add_question);
        application = (BriririaApplication) getApplicationContext();

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar
                .setZInnerToolbar(getResources().getString(R.string.add_question_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        finish();
                    }
                });
        topic = getIntent().getIntExtra("QuestionTopic", -1);

        TextView submitButtonTextView = findViewById(R.id.submitButtonTextView);
        questionEditText = findViewById(R.id.questionEditText);
        correctOptionEditText = findViewById(R.id.correctOptionEditText);
        incorrectOption1EditText = findViewById(R.id.incorrectOption1EditText);
        incorrectOption2EditText = findViewById(R.id.incorrectOption2EditText);
        incorrectOption3EditText = findViewById(R.id.incorrectOption3EditText);
        saveButton = findViewById(R.id.btn_save);
        saveAndAddButton = findViewById(R.id.btn_save_n_add);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save submits the question and, after the success dialog is confirmed, leaves the
                // screen.
                submitQuestion(false);
            }
        });

        saveAndAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save-and-add submits the question and, after success, clears the inputs. The
                // next question goes to the same topic.
                submitQuestion(true);
            }
        });

        // Strip line breaks so the question stays on a single line
        questionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Scans from the end backwards, so removing a newline never shifts positions not
                // yet checked. The replace re-enters this watcher, which removes the newlines
                // before that one, so the index is kept within the shortened text.
                for (int i = editable.length(); i > 0; i = Math.min(i - 1, editable.length())) {
                    if (editable.subSequence(i - 1, i).toString().equals("\n"))
                        editable.replace(i - 1, i, "");
                }
            }
        });
    }

    private void submitQuestion(boolean addMore) {
        // All five inputs are trimmed before checking. Whitespace-only entries therefore count as
        // empty, and surrounding spaces are never sent.
        String question = questionEditText.getText().toString().trim();
        String correctOption = correctOptionEditText.getText().toString().trim();
        String incorrectOption1 = incorrectOption1EditText.getText().toString().trim();
        String incorrectOption2 = incorrectOption2EditText.getText().toString().trim();
        String incorrectOption3 = incorrectOption3EditText.getText().toString().trim();
        QuestionFactoryQuestion questionFactoryQuestion = null;
        // The checks run in this order, and only the first failure is shown, each with its own
        // message string. Nothing is sent until every check passes.
        if (question.isEmpty()) {
            new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.error))
                    .setContentText(getResources().getString(R.string.add_question_message_1))
                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        } else if (question.length() < 10 || question.length() > 120) {
            new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.error))
                    .setContentText(getResources().getString(R.string.add_question_message_2))
                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        } else if (correctOption.isEmpty()) {
            new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.error))
                    .setContentText(getResources().getString(R.string.add_question_message_3))
                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        } else if (incorrectOption1.isEmpty()) {
            new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.error))
                    .setContentText(getResources().getString(R.string.add_question_message_4))
                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        } else if (incorrectOption2.isEmpty()) {
            new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.error))
                    .setContentText(getResources().getString(R.string.add_question_message_5))
                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        } else if (incorrectOption3.isEmpty()) {
            new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.error))
                    .setContentText(getResources().getString(R.string.add_question_message_6))
                    .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        } else {

            // The progress dialog is opened before the request is built and started, so it is
            // already up while the POST is in flight.
            showDialog(getResources().getString(R.string.add_question_dialog_title));
            // The topic travels in the request body next to the five trimmed strings, in the order
            // the constructor takes them.
            questionFactoryQuestion = new QuestionFactoryQuestion(question, correctOption, incorrectOption1, incorrectOption2, incorrectOption3, topic);
            application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getQuestionFactorySubmitQuestionUrl(), questionFactoryQuestion)
                    .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                        @Override
                        public void onComplete(BriririaAuthenticatedResponse response) {
                            // Closed first, so the progress dialog goes away on every outcome
                            // below, including the restart and each error path.
                            cancelDialog();

                            // A sign-in-required result restarts the app without showing any
                            // dialog.
                            if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                Functions.restartApp(QuestionFactoryAddQuestionActivity.this);
                            } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                try {
                                    BaseResponse baseResponse = new Gson().fromJson(response.response, BaseResponse.class);
                                    // A body that cannot be parsed as BaseResponse throws into the
                                    // catch below, which shows the generic error message.
                                    if (baseResponse.isSuccess()) {
                                        new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.SUCCESS_TYPE)
                                                .setTitleText(getResources().getString(R.string.success))
                                                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog customDialog) {
                                                        customDialog.dismiss();
                                                        // This choice is made only when the user confirms
                                                        // the success dialog. On every failure path the
                                                        // fields keep their text, so the user can correct
                                                        // them and send again.
                                                        if (addMore == false)
                                                            onBackPressed();
                                                        else
                                                            clearFields();
                                                    }
                                                })
                                                .show();
                                    } else {
                                        // A reply that parses but reports failure shows the
                                        // server's own error text.
                                        new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                                                .setTitleText(getResources().getString(R.string.error))
                                                .setContentText(baseResponse.getError())
                                                .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog customDialog) {
                                                        customDialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                } catch (Exception e) {
                                    new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                                            .setTitleText(getResources().getString(R.string.error))
                                            .setContentText(getResources().getString(R.string.error_occurred))
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog customDialog) {
                                                    customDialog.dismiss();
                                                }
                                            }).show();
                                }
                            } else {
                                // Any other error code from the request layer shows the generic
                                // error-occurred message.
                                new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                                        .setTitleText(getResources().getString(R.string.error))
                                        .setContentText(getResources().getString(R.string.error_occurred))
                                        .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                            @Override
                                            public void onClick(CustomDialog customDialog) {
                                                customDialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * The field is cleared after dismissing, so a second call finds null and does nothing. If
     * dismissing throws, the activity is left through onBackPressed instead of passing the
     * exception on to the caller.
     */
    void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        } catch (Exception e) {
            this.onBackPressed();
        }
    }

    /**
     * Overwrites the dialog field with a new progress dialog. Because it is not cancelable, it
     * stays up until cancelDialog closes it when the request completes.
     */
    void showDialog(String message) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar home item is handled like the system back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing the question field also runs the newline watcher, whose loop does nothing on empty
     * text. The topic field is left unchanged, so the next submission uses the same topic.
     */
    private void clearFields() {
        questionEditText.setText("");
        correctOptionEditText.setText("");
        incorrectOption1EditText.setText("");
        incorrectOption2EditText.setText("");
        incorrectOption3EditText.setText("");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context passes through LocaleHelper.onAttach before it is attached, so every
        // getString in this activity, including the validation messages, reads resources from the
        // context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
