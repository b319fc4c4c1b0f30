/*
 * Shows the question-factory hub: a toolbar with a back button, a banner pager filled from the
 * server, and four cards that open other screens. onCreate wires the views and click listeners,
 * then calls getBannerDetails last, once pagerAdapter exists, because the request callback appends
 * banners to bannersArrayList and notifies that adapter. The pager has no banners until a
 * successful response arrives. Three of the cards start the same list screen and differ only in
 * the QuestionStatus extra.
 */
package in.bririria.gold.activities.questionFactory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.QuestionFactoryPagerAdapter;
import in.bririria.gold.data.models.misc.BannerResponse;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.ArrayList;

public class QuestionFactoryActivity extends AppCompatActivity {

    BriririaApplication application;
    BriririaToolbar briririaToolbar;
    QuestionFactoryPagerAdapter pagerAdapter;
    /**
     * Starts empty and is handed to the adapter in onCreate. getBannerDetails later appends to
     * this same list and then notifies the adapter.
     */
    ArrayList<BannerResponse.BannerEntry> bannersArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory);
        application = (BriririaApplication) getApplicationContext();
        // userDetails is also read by getBannerDetails to build the banner URL.
        if (application.userDetails == null) {
            Functions.restartApp(QuestionFactoryActivity.this);
        }
        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar
                .setZInnerToolbar(getResources().getString(R.string.question_factory_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        finish();
                    }
                });

        RelativeLayout addQuestionCardView = findViewById(R.id.addQuestionCardView);
        RelativeLayout rejectedQuestionCardView = findViewById(R.id.rejectedQuestionCardView);
        RelativeLayout acceptedQuestionCardView = findViewById(R.id.acceptedQuestionCardView);
        RelativeLayout pendingQuestionCardView = findViewById(R.id.pendingQuestionCardView);

        //Viewpager Stuff
        ViewPager extraViewPager = findViewById(R.id.extraViewPager);
        pagerAdapter = new QuestionFactoryPagerAdapter(this, bannersArrayList);
        extraViewPager.setAdapter(pagerAdapter);
        // ViewPager takes this margin in pixels, so the gap between banner pages is 60 px on every
        // screen density.
        extraViewPager.setPageMargin(60);

        addQuestionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuestionFactoryActivity.this, QuestionFactorySelectTopicActivity.class);
                startActivity(intent);
            }
        });

        rejectedQuestionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rejected, accepted and pending cards all start
                // QuestionFactoryListQuestionsActivity. Only the QuestionStatus string differs
                // between them.
                Intent intent = new Intent(QuestionFactoryActivity.this, QuestionFactoryListQuestionsActivity.class).putExtra("QuestionStatus", "rejected");
                startActivity(intent);
            }
        });

        acceptedQuestionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuestionFactoryActivity.this, QuestionFactoryListQuestionsActivity.class).putExtra("QuestionStatus", "accepted");
                startActivity(intent);
            }
        });

        pendingQuestionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuestionFactoryActivity.this, QuestionFactoryListQuestionsActivity.class).putExtra("QuestionStatus", "pending");
                startActivity(intent);
            }
        });

        // Runs after pagerAdapter is assigned, because the completion callback calls
        // notifyDataSetChanged on it.
        getBannerDetails();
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

    private void getBannerDetails() {

        // The endpoint is a format string, and the user's language preference fills its
        // placeholder.
        String apiUrl = String.format(ApiEndpoints.getQuestionFactoryBannerUrl(), application.userDetails.getLanguagePreference());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, apiUrl, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        // A sign-in-required result restarts the app. Any other non-success code
                        // is dropped without a message, and the pager stays as it was.
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(QuestionFactoryActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                // Any exception from parsing or from the loop is caught and
                                // ignored. A malformed body therefore gives the user no error.
                                BannerResponse bannerResponse = new Gson().fromJson(response.response, BannerResponse.class);
                                if (bannerResponse.isSuccess()) {
                                    for (BannerResponse.BannerEntry entry : bannerResponse.getBanners()) {
                                        bannersArrayList.add(entry);
                                    }
                                    // Needed because the list was filled in place. Without this
                                    // call the ViewPager would not show the new pages.
                                    pagerAdapter.notifyDataSetChanged();
                                } else {
                                    // A response that parses but reports failure shows the
                                    // server's error text as a long toast.
                                    Toast.makeText(QuestionFactoryActivity.this, bannerResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                })
                .start();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context passes through LocaleHelper.onAttach before it is attached, so the
        // getString calls in this activity read resources from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
