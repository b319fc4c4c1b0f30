/*
 * Acts as the waiting room before a demo or relive quiz, reading its settings from intent extras
 * and running a four-step countdown. When the countdown ends, questions come from the demo
 * endpoint (type "demo") or the relive endpoint (any other type). The assets zip is downloaded if
 * an assets URL is set, then DemoReliveQuestionsActivity is launched with the questions as JSON
 * and the lobby finishes. The tournament type also picks the asset file name and which extra,
 * topic or id, is passed on. A countdown cut short by onStop restarts when the user returns, until
 * it has once finished.
 */
package in.bririria.gold.activities.tournaments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentReliveQuestionsResponse;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.AssetsDownloadManager;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.AnimatedCountdownView;

import java.io.File;

public class DemoReliveLobbyActivity extends AppCompatActivity {
    AnimatedCountdownView animatedCountdownView;

    /**
     * "demo" selects the demo path and every other value the relive path. The extra must be
     * present, since equals is called on it directly.
     */
    String tournamentType;
    // topic of demo tournament
    Integer demoTournamentTopic = -1;
    /**
     * Defaults to 0 when the extra is absent; it forms part of the relive questions URL and the
     * relive zip name.
     */
    Long tournamentId;

    BriririaApplication application;
    /**
     * Comes from the intent for relive. On the demo path, fetchDemoQuestions replaces it with the
     * assets URL from the response before downloading.
     */
    String tournamentAssetsUrl;

    TextView footerTextView;
    TextView headerTextView;
    ProgressBar circularProgressBar;
    /**
     * Set once the countdown ends so that onRestart does not start it again and fetch the
     * questions a second time.
     */
    boolean countDownFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_relive_lobby);
        application = (BriririaApplication) getApplicationContext();
        // Both fetches read the language preference from userDetails, so without it the app is
        // restarted.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }
        Intent intent = getIntent();
        tournamentType = intent.getStringExtra("tournamentType");
        demoTournamentTopic = intent.getIntExtra("tournamentTopic", -1);
        tournamentId = intent.getLongExtra("tournamentId", 0);
        tournamentAssetsUrl = intent.getStringExtra("tournamentAssetsUrl");
        String tournamentDisclaimer = intent.getStringExtra("tournamentDisclaimer");
        animatedCountdownView = findViewById(R.id.zCountDown);
        footerTextView = findViewById(R.id.footerTextView);
        headerTextView = findViewById(R.id.headerTextView);
        circularProgressBar = findViewById(R.id.circularProgressBar);
        // INVISIBLE hides the footer for demos but keeps its space in the layout.
        if(tournamentType.equals("demo"))
            footerTextView.setVisibility(View.INVISIBLE);
        else
            footerTextView.setText(getResources().getString(R.string.tournament_relive_lobby_text_1));

        // The header text is replaced only by a non-empty disclaimer; otherwise the layout's own
        // header stays.
        if(tournamentDisclaimer != null && tournamentDisclaimer.length() > 0){
            headerTextView.setText(tournamentDisclaimer);
        }

        animatedCountdownView.setTimerColor(getResources().getColor(R.color.white));
        // Counts from 4; the same start value is used again in onRestart.
        animatedCountdownView.setCountNStart(this, 4);
        animatedCountdownView.setCallback(new AnimatedCountdownView.Callback() {
            @Override
            public void onCountDownFinish() {
                countDownFinished = true;
                if(tournamentType.equals("demo")) fetchDemoQuestions();
                else fetchReliveQuestions();
            }
        });
        // SRC_IN with white tints the spinner white.
        circularProgressBar.getIndeterminateDrawable().setColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Starts the tournament at once when the assets URL is empty; otherwise it downloads first
     * behind the spinner. A demo names the file from the last "/" onward, so "packs/quiz.zip"
     * gives "/quiz.zip" with the slash kept. Relive uses the id, so 57 gives "57.zip".
     */
    public void downloadTournamentAssetsAndStartTournament(final MiniTournamentReliveQuestionsResponse response) {
        String fileName = "";
        if (!tournamentAssetsUrl.isEmpty()) {
            showDialog();
            if(tournamentType.equals("demo")) {
                fileName = tournamentAssetsUrl.substring(tournamentAssetsUrl.lastIndexOf("/"));
            } else {
                fileName = String.format("%s.zip", tournamentId.toString());
            }
            AssetsDownloadManager.DownloadCompleteListener downloadCompleteListener = new AssetsDownloadManager.DownloadCompleteListener() {
                @Override
                public void onDownloadComplete(File file) {
                    // Start tournament
                    cancelDialog();
                    startTournament(response);
                }

                @Override
                public void onDownloadError(String error) {
                    // On a failed download the lobby stays open with only a toast; nothing here
                    // retries or finishes the activity.
                    cancelDialog();
                    Toast.makeText(DemoReliveLobbyActivity.this, getResources().getString(R.string.error_occurred_downloading), Toast.LENGTH_LONG).show();
                }
            };
            // The manager is not kept; its result arrives only through the listener above.
            AssetsDownloadManager assetsDownloadManager = new AssetsDownloadManager(this,
                    fileName, tournamentAssetsUrl, downloadCompleteListener);
        } else {
            // Start tournament
            startTournament(response);
        }
    }

    /**
     * Questions go to the next activity as a Gson JSON string. A demo passes its topic and relive
     * passes its id. finish() removes the lobby, so Back from the quiz does not return here.
     */
    public void startTournament(MiniTournamentReliveQuestionsResponse response) {
        Intent intent = new Intent(DemoReliveLobbyActivity.this, DemoReliveQuestionsActivity.class)
                .putExtra("tournamentType", tournamentType)
                .putExtra("tournamentAssetsUrl", tournamentAssetsUrl)
                .putExtra("tournamentQuestions", new Gson().toJson(response.getQuestions()));
        if(tournamentType.equals("demo")){
            intent.putExtra("tournamentTopic", demoTournamentTopic);
            startActivity(intent);
        }
        else {
            intent.putExtra("tournamentId", tournamentId);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Fills the endpoint format with the language preference and the id, in that order. The
     * spinner is hidden as soon as any reply arrives. Sign-in required restarts the app. A parsed
     * reply with isSuccess false shows the server's error and finishes. A parse exception or any
     * other error code shows a generic error and finishes.
     */
    private void fetchReliveQuestions() {
        showDialog();
        String url = String.format(ApiEndpoints.getMiniTournamentReliveQuestionsUrl(), application.userDetails.getLanguagePreference(), tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {
                        cancelDialog();
                        if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(DemoReliveLobbyActivity.this);
                        } else if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                MiniTournamentReliveQuestionsResponse response = new Gson().fromJson(briririaAuthenticatedResponse.response, MiniTournamentReliveQuestionsResponse.class);
                                if (response.isSuccess()) {
                                    downloadTournamentAssetsAndStartTournament(response);
                                } else {
                                    Toast.makeText(DemoReliveLobbyActivity.this, response.getError(), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Exception e) {
                                Toast.makeText(DemoReliveLobbyActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(DemoReliveLobbyActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }).start();
    }

    /**
     * Handles replies the same way as fetchReliveQuestions, but shows no spinner while waiting and
     * fills the format with the language and the topic number.
     */
    private void fetchDemoQuestions(){
        String url = String.format(ApiEndpoints.getDemoQuizUrl(), application.userDetails.getLanguagePreference(), demoTournamentTopic.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url , null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {
                        if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(DemoReliveLobbyActivity.this);
                        } else if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                MiniTournamentReliveQuestionsResponse response = new Gson().fromJson(briririaAuthenticatedResponse.response, MiniTournamentReliveQuestionsResponse.class);
                                if (response.isSuccess()) {
                                    // The download uses the URL from the response, not one from
                                    // the intent.
                                    tournamentAssetsUrl = response.getAssetsUrl();
                                    downloadTournamentAssetsAndStartTournament(response);
                                } else {
                                    Toast.makeText(DemoReliveLobbyActivity.this, response.getError(), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Exception e) {
                                Toast.makeText(DemoReliveLobbyActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(DemoReliveLobbyActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }).start();
    }

    /**
     * Named like a dialog method, but it only hides the inline progress bar.
     */
    void cancelDialog() {
        circularProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the same inline progress bar that cancelDialog hides; no dialog is created.
     */
    void showDialog() {
        circularProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A countdown that onStop cut short starts again from the top when the user comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Starts again from the full count of 4, not from where it stopped.
        if (!countDownFinished)
            animatedCountdownView.setCountNStart(this, 4);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown only if its timer exists; this is why onRestart has to start it
        // again.
        if (animatedCountdownView.timer != null) {
            animatedCountdownView.stopCountDown();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources in this activity come from the context that LocaleHelper.onAttach returns, so
        // strings follow whatever locale it applies.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
