/*
 * Shows the user's passbook transactions, one page at a time. onCreate sets up the list and loads
 * the first page with populatePassbook(-1L). The adapter's getMoreTransactions callback calls
 * populatePassbook again with the token it holds, and each successful response updates that token.
 * Pages accumulate in passbookList, which is shared with the adapter and redrawn after each load.
 */
package in.bririria.gold.activities.wallet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.UserTransactionAdapter;
import in.bririria.gold.data.models.wallet.PassbookResponse;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.ArrayList;

public class TransactionsActivity extends AppCompatActivity {

    UserTransactionAdapter transactionAdapter;
    RecyclerView transactionsRecyclerView;

    BriririaApplication application;
    BriririaToolbar briririaToolbar;
    ProgressBar progressBar;
    /**
     * Entries loaded so far. An empty list marks the first load, both for showing the progress bar
     * and for replacing the list instead of appending to it.
     */
    ArrayList<PassbookResponse.PassbookEntry> passbookList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        application = (BriririaApplication) getApplicationContext();
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.transaction_history_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        closeActivity();
                    }
                });

        transactionsRecyclerView = findViewById(R.id.transactionsRecyclerView);
        progressBar = findViewById(R.id.progress_bar);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        transactionsRecyclerView.setHasFixedSize(true);
        transactionsRecyclerView.setLayoutManager(layoutManager);
        transactionAdapter = new UserTransactionAdapter(passbookList, this, new UserTransactionAdapter.Callback() {
            @Override
            public void getMoreTransactions(Long nextToken) {
                populatePassbook(nextToken);
            }
        });
        transactionsRecyclerView.setAdapter(transactionAdapter);

        // -1 marks the first page, which is requested without a nextToken parameter.
        populatePassbook(-1L);
    }

    /**
     * Requests up to 40 entries per page with a GET that has no body. A token other than -1 is
     * added as nextToken, so token 123 gives "?count=40&nextToken=123".
     */
    private void populatePassbook(Long nextToken) {

        // Only a load into an empty list shows the spinner; later pages load without it.
        if (passbookList.size()==0)
            progressBar.setVisibility(View.VISIBLE);
        String url;
        if(nextToken == -1L) url = ApiEndpoints.getPassbookUrl() + "?count=40";
        else url = ApiEndpoints.getPassbookUrl() + "?count=40&nextToken=" + nextToken.toString();
        application.briririaAuth.makeRequest(
                this,
                BriririaAuthenticatedRequest.HTTP_GET,
                url,
                null
        ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse result) {
                // The spinner is hidden on every outcome, before the result is examined.
                if (progressBar.getVisibility()==View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }

                if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(TransactionsActivity.this);
                } else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        PassbookResponse passbookResponse = new Gson().fromJson(result.response, PassbookResponse.class);

                        if (passbookResponse.isSuccess()) {
                            // On the first page, the response's list becomes passbookList itself;
                            // later pages are appended to it. If the first page comes back empty,
                            // the next page replaces the list again.
                            if(passbookList.size()==0) {
                                passbookList = passbookResponse.getTransactions();

                            }
                            else {
                                passbookList.addAll(passbookResponse.getTransactions());
                            }
                            // The adapter keeps the token for its next getMoreTransactions call.
                            // It is also given the list again, because the first page replaced the
                            // reference it was created with.
                            transactionAdapter.nextToken = passbookResponse.getNextToken();
                            transactionAdapter.passbookEntries = passbookList;
                            transactionAdapter.notifyDataSetChanged();

                        } else {
                            Toast.makeText(TransactionsActivity.this, passbookResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(TransactionsActivity.this, getResources().getString(R.string.my_wallet_error_2), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(TransactionsActivity.this, getResources().getString(R.string.my_wallet_error_2), Toast.LENGTH_LONG).show();
                }
            }
        }).start();
    }

    void closeActivity() {
        finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
