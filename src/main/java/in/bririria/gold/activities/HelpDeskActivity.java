package in.bririria.gold.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.HelpDeskAdapter;
import in.bririria.gold.data.models.misc.HelpTopic;
import in.bririria.gold.data.models.misc.HelpTopicsResponse;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.ArrayList;

public class HelpDeskActivity extends AppCompatActivity {

    RecyclerView helpDeskRecyclerView;
    RecyclerView.LayoutManager layoutManager;
    HelpDeskAdapter helpDeskAdapter;
    /**
     * Starts empty so the adapter can be attached before the topics arrive.
     */
    ArrayList<HelpTopic> list = new ArrayList<>();
    BriririaToolbar briririaToolbar;
    BriririaApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_desk);
        application = (BriririaApplication) getApplicationContext();
        // The screen needs userDetails to pick the topics language, so without it the app
        // restarts.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }
        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.help_desk_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        HelpDeskActivity.this.finish();
                    }
                });
        helpDeskRecyclerView = findViewById(R.id.helpDeskRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        helpDeskRecyclerView.setLayoutManager(layoutManager);
        helpDeskAdapter = new HelpDeskAdapter(this, list);
        helpDeskRecyclerView.setAdapter(helpDeskAdapter);
        loadTopics();
    }

    private void loadTopics() {
        // The help topics URL is a format string filled with the user's language preference.
        String url = String.format(ApiEndpoints.getHelpTopicsUrl(), application.userDetails.getLanguagePreference());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        // A required sign-in restarts the app instead of showing a load error.
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(HelpDeskActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                HelpTopicsResponse helpTopicsResponse = new Gson().fromJson(response.response, HelpTopicsResponse.class);
                                // A server-reported failure shows the server's own error text and
                                // leaves the screen.
                                if (helpTopicsResponse.isSuccess()) {
                                    // The adapter keeps its own reference to the list. The new
                                    // list must also be assigned to helpDeskAdapter.list;
                                    // otherwise it keeps showing the old empty one.
                                    list = helpTopicsResponse.getTopics();
                                    helpDeskAdapter.list = list;
                                    helpDeskAdapter.notifyDataSetChanged();
                                } else {
                                	Toast.makeText(HelpDeskActivity.this, helpTopicsResponse.getError(), Toast.LENGTH_LONG).show();
									onBackPressed();
								}
                            } catch (Exception e) {
                                Toast.makeText(HelpDeskActivity.this, HelpDeskActivity.this.getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        } else {
                            Toast.makeText(HelpDeskActivity.this, HelpDeskActivity.this.getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    }
                })
                .start();
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context so resource strings follow the user's chosen language.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
}
