/*
 * Runs a timed quiz over a question list passed in as JSON, one question at a time, and scores
 * each correct answer by speed and the question's factor. updateUIForQuestion shows the question
 * at questionIndex and starts a countdown. A tap leads to submitResponse and the countdown's end
 * leads to skipQuestion. Each adds a scorecard entry, advances questionIndex and loads the next
 * question after a one-second pause. After the last question, thankUserAndReturn branches on
 * tournamentType: a demo opens the results screen, a relive first posts the score to the server,
 * and any other type closes after a dialog.
 */
package in.bririria.gold.activities.tournaments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.misc.BaseResponse;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentReliveQuestionsResponse;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentUpdateReliveScoreRequest;
import in.bririria.gold.data.models.tournaments.QuestionBaseObject;
import in.bririria.gold.data.models.tournaments.ScorecardResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.QuestionView;
import in.bririria.gold.util.customviews.customCountdownView.CountdownView;

import java.util.ArrayList;

public class DemoReliveQuestionsActivity extends AppCompatActivity {
    QuestionView questionView;
    CountdownView countDownView;
    TextView factorTextView;
    /**
     * Index of the question on screen, shared by submitResponse and skipQuestion; reaching
     * questions.size() ends the round.
     */
    Integer questionIndex = 0;
    CustomDialog dialog;
    ArrayList<MiniTournamentReliveQuestionsResponse.ReliveQuestion> questions;
    BriririaApplication application;
    /**
     * Wall-clock time when the current question was shown; response times and points are measured
     * from it.
     */
    long readTimestamp = 0;
    long resTimestamp = 0;
    /**
     * Running total over correctly answered questions, handed on to the results screen or sent to
     * the server.
     */
    long score = 0;
    /**
     * One entry per answered or skipped question, in question order, serialized with Gson for the
     * next screen.
     */
    public ArrayList<ScorecardResponse.ScorecardEntry> scorecard;
    String tournamentAssetsUrl;
    Long tournamentId;
    String tournamentType;
    /**
     * -1 when the extra is absent; handed back to the results screen so a retry can reopen the
     * same topic.
     */
    Integer demoTournamentTopic = -1;
    /**
     * Kept in a field so onDestroy can cancel the pause before the next question.
     */
    CountDownTimer nextQuestionTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_relive_questions);
        String questionsJson = getIntent().getStringExtra("tournamentQuestions");
        tournamentType = getIntent().getStringExtra("tournamentType");
        demoTournamentTopic = getIntent().getIntExtra("tournamentTopic", -1);
        tournamentId = getIntent().getLongExtra("tournamentId", 0);
        tournamentAssetsUrl = getIntent().getStringExtra("tournamentAssetsUrl");
        // The list must hold at least one question, because updateUIForQuestion reads the first
        // one at once.
        questions = new Gson().fromJson(questionsJson, new TypeToken<ArrayList<MiniTournamentReliveQuestionsResponse.ReliveQuestion>>() {
        }.getType());
        application = (BriririaApplication) getApplicationContext();
        questionView = findViewById(R.id.questionView);
        countDownView = findViewById(R.id.countdownView);
        factorTextView = findViewById(R.id.factorTextView);
        updateUIForQuestion();
        // Created after the first question is shown, but entries are only added on a tap or when
        // the countdown ends, both of which come later.
        scorecard = new ArrayList<ScorecardResponse.ScorecardEntry>();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses any question audio while the screen is hidden.
        questionView.pauseMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen that is gone does not move on to the next question (its countdown view stops
        // once it leaves the window).
        if (nextQuestionTimer != null)
            nextQuestionTimer.cancel();
    }

    private void updateUIForQuestion() {
        String assetName = "";
        // With no assets URL the asset name stays empty; a demo takes the last path segment
        // including its slash (".../packs/quiz.zip" gives "/quiz.zip"), and other types use the
        // id, e.g. 42 gives "42.zip".
        if (tournamentAssetsUrl != null && tournamentAssetsUrl.isEmpty() == false) {
            if (tournamentType.equals("demo"))
                assetName = tournamentAssetsUrl.substring(tournamentAssetsUrl.lastIndexOf("/"));
            else
                assetName = String.format("%s.zip", tournamentId.toString());
        }
        // Set before the question appears, so the time to answer counts from this moment.
        readTimestamp = System.currentTimeMillis();
        QuestionBaseObject questionBaseObject = QuestionBaseObject.getQuestionObject(questions.get(questionIndex));
        questionBaseObject.setIndex(questionIndex);
        questionView.loadQuestion(questionBaseObject, assetName, questions.size(), false, null, new QuestionView.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionIndex) {
                submitResponse(optionIndex);
            }
        });
        // Shows the multiplier, e.g. factor 3 as "3x".
        factorTextView.setText(String.format("%sx", String.valueOf(questions.get(questionIndex).getFactor())));
        // 10050 ms, slightly above the 10000 ms limit on recorded response times; if it runs out,
        // the question is recorded as skipped.
        countDownView.start(10050);
        countDownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                skipQuestion();
            }
        });
    }

    /**
     * Leaves the round after the last question; only the demo path skips the dialog and the server
     * call.
     */
    private void thankUserAndReturn() {
        if (tournamentType.equals("demo")) {
            startActivity(new Intent(this, DemoResultsActivity.class)
                    .putExtra("tournamentType", "demo")
                    .putExtra("tournamentTopic", demoTournamentTopic)
                    .putExtra("tournamentAssetsUrl", tournamentAssetsUrl)
                    .putExtra("TournamentScore", score)
                    .putExtra("tournamentScorecard", new Gson().toJson(scorecard)));
            // Finishing takes the quiz off the back stack, so Back from the results does not
            // reopen a finished round.
            finish();
        } else {
            try {
                CustomDialog d = new CustomDialog(DemoReliveQuestionsActivity.this, CustomDialog.SUCCESS_TYPE);
                if (tournamentType.equals("relive"))
                    d.setContentText(getResources().getString(R.string.tournament_questions_dialog_message))
                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    customDialog.dismiss();
                                    setReliveScoreAndNavigate();
                                }
                            });
                else
                    d.setContentText(getResources().getString(R.string.tournament_questions_dialog_message_2))
                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    customDialog.dismiss();
                                    closeActivity();
                                }
                            });
                // The dialog cannot be dismissed without OK, and OK is the only way on to the
                // score upload or closing.
                d.setCancelable(false);
                d.show();
            } catch (Exception ignored) {
                // If the dialog cannot be built or shown, the screen closes without posting a
                // relive score.
                closeActivity();
            }
        }
    }

    /**
     * Posts the final score with a blocking progress dialog; on success it opens the relive
     * results with score and scorecard, and every other outcome shows an error and closes.
     */
    private void setReliveScoreAndNavigate() {
        showDialog(getResources().getString(R.string.loading));
        // The endpoint template is filled with the user's language preference and then the
        // tournament id, in that order.
        String endpoint = String.format(ApiEndpoints.getMiniTournamentReliveSetScoreUrl(), application.userDetails.getLanguagePreference(), tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, endpoint, new MiniTournamentUpdateReliveScoreRequest(score)).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                cancelDialog();
                // A sign-in error restarts the whole app instead of closing this screen.
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(DemoReliveQuestionsActivity.this);
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        BaseResponse baseResponse = new Gson().fromJson(response.response, BaseResponse.class);
                        // An HTTP success is not enough: the body's own success flag must be set,
                        // otherwise the server's error text is shown.
                        if (baseResponse.isSuccess()) {
                            startActivity(new Intent(DemoReliveQuestionsActivity.this, MiniTournamentReliveResultsActivity.class).putExtra("tournamentType", "relive")
                                    .putExtra("tournamentId", tournamentId)
                                    .putExtra("tournamentAssetsUrl", tournamentAssetsUrl).putExtra("TournamentScore", score).putExtra("tournamentScorecard", new Gson().toJson(scorecard)));
                            closeActivity();
                        } else {
                            Toast.makeText(DemoReliveQuestionsActivity.this, baseResponse.getError(), Toast.LENGTH_LONG).show();
                            closeActivity();
                        }
                    } catch (Exception e) {
                        Toast.makeText(DemoReliveQuestionsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        closeActivity();
                    }
                } else {
                    Toast.makeText(DemoReliveQuestionsActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    closeActivity();
                }
            }
        }).start();
    }

    /**
     * Records a chosen option; points are earned only when it matches the answer index.
     */
    void submitResponse(int optionIndex) {
        questionView.stopMediaPlayer();
        resTimestamp = System.currentTimeMillis();
        // The recorded time is set 500 ms before the tap and then clamped to between 300–399 ms
        // and 9900 ms after readTimestamp.
        resTimestamp = System.currentTimeMillis() - 500;
        if (resTimestamp < readTimestamp + 300) {
            // Example: a tap 600 ms after reading gives 100 ms, below 300, so the time becomes 300
            // ms plus a random 0–99 ms.
            resTimestamp = readTimestamp + 300 + Double.valueOf(Math.random() * 100).intValue();
        }
        if (resTimestamp > readTimestamp + 10000) {
            resTimestamp = readTimestamp + 9900;
        }
        if (optionIndex == questions.get(questionIndex).getAnswerIndex()) {
            // Ten points are lost per elapsed second's hundredth: an answer 1500 ms after reading
            // gives 1000 - 150 = 850, and a factor of 2 makes it 1700.
            long scoreToAdd = 1000 - ((resTimestamp - readTimestamp) / 10);
            scoreToAdd *= questions.get(questionIndex).getFactor();
            score += scoreToAdd;
        }
        ScorecardResponse.ScorecardEntry scorecardEntry = new ScorecardResponse.ScorecardEntry();
        scorecardEntry.isSkipped = false;
        scorecardEntry.responseTimestamp = resTimestamp;
        scorecardEntry.readTimestamp = readTimestamp;
        scorecardEntry.responseIndex = optionIndex;
        scorecardEntry.factor = questions.get(questionIndex).getFactor();
        scorecardEntry.options = questions.get(questionIndex).getOptions();
        scorecardEntry.answerIndex = questions.get(questionIndex).getAnswerIndex();
        scorecardEntry.question = questions.get(questionIndex).getQuestion();
        scorecardEntry.questionMetadata = questions.get(questionIndex).getQuestionMetadata();
        scorecardEntry.optionsMetadata = questions.get(questionIndex).getOptionsMetadata();
        scorecardEntry.encryptionKey = questions.get(questionIndex).getEncryptionKey();
        scorecardEntry.leftPad = questions.get(questionIndex).getLeftPad();
        scorecard.add(scorecardEntry);
        // The end listener is cleared before stopping so that the countdown cannot also call
        // skipQuestion for a question already recorded.
        countDownView.setOnCountdownEndListener(null);
        countDownView.stop();
        questionIndex++;
        if (questionIndex >= questions.size()) {
            thankUserAndReturn();
        } else {
            // A one-second pause before the next question; only onFinish does anything.
            nextQuestionTimer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    updateUIForQuestion();
                }
            }.start();
        }
    }

    /**
     * Records a question whose countdown ran out; no points are added.
     */
    void skipQuestion() {
        questionView.stopMediaPlayer();
        questionView.hideOptions();
        resTimestamp = System.currentTimeMillis();
        // Only the upper cap applies here. A countdown ending at 10050 ms is usually past 10000
        // ms, so the time becomes readTimestamp + 9900.
        if (resTimestamp > readTimestamp + 10000) {
            resTimestamp = readTimestamp + 9900;
        }
        ScorecardResponse.ScorecardEntry scorecardEntry = new ScorecardResponse.ScorecardEntry();
        scorecardEntry.isSkipped = true;
        scorecardEntry.responseTimestamp = resTimestamp;
        scorecardEntry.readTimestamp = readTimestamp;
        // A skipped entry records option 0; the results tally checks isSkipped before comparing it
        // with answerIndex.
        scorecardEntry.responseIndex = 0;
        scorecardEntry.factor = questions.get(questionIndex).getFactor();
        scorecardEntry.options = questions.get(questionIndex).getOptions();
        scorecardEntry.answerIndex = questions.get(questionIndex).getAnswerIndex();
        scorecardEntry.question = questions.get(questionIndex).getQuestion();
        scorecardEntry.questionMetadata = questions.get(questionIndex).getQuestionMetadata();
        scorecardEntry.optionsMetadata = questions.get(questionIndex).getOptionsMetadata();
        scorecardEntry.encryptionKey = questions.get(questionIndex).getEncryptionKey();
        scorecardEntry.leftPad = questions.get(questionIndex).getLeftPad();
        scorecard.add(scorecardEntry);
        countDownView.setOnCountdownEndListener(null);
        countDownView.stop();
        questionIndex++;
        if (questionIndex >= questions.size()) {
            thankUserAndReturn();
        } else {
            nextQuestionTimer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    updateUIForQuestion();
                }
            }.start();
        }
    }

    /**
     * Safe to call with no dialog; the field is cleared so a later call does nothing.
     */
    void cancelDialog() {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Replaces the field with a new progress dialog that cannot be dismissed; cancelDialog closes
     * it.
     */
    void showDialog(String message) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    void closeActivity() {
        DemoReliveQuestionsActivity.this.finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper before resources are read, so strings and
        // layouts come from the locale-adjusted context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
