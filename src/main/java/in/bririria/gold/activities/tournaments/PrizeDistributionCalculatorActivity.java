/*
 * Estimates how a tournament's prize pot would be split for a participant count the user types in,
 * for either a mini-tournament or an on-tournament passed in as JSON. onCreate decodes the
 * tournament into one of two fields according to the "tournamentType" extra, sets the header, and
 * wires the keyboard Done action and the check button to the matching calculate method. Each
 * calculate method validates the input, computes a pot clamped to the tournament's limits, picks
 * the prize tier whose participant threshold the count reaches, and hands that tier and the pot to
 * a PrizeDistributionAdapter. Invalid input hides the list and shows a message in errorTextView.
 */
package in.bririria.gold.activities.tournaments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.PrizeDistributionAdapter;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournament;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournament;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.Arrays;
import java.util.Collections;

public class PrizeDistributionCalculatorActivity extends AppCompatActivity {

    TextView headerTextView, errorTextView, checkPrizeDistributionButtonTextView;
    RecyclerView prizeDistributionRecyclerView;
    EditText numberEditText, attemptsNumberEditText;
    RelativeLayout checkPrizeDistributionButton;
    BorderedLayout attemptsFieldLayout;
    Space spacer;
    /**
     * Only one of miniTournament and onTournament is filled by onCreate, and the calculate method
     * that reads it must match tournamentType.
     */
    MiniTournament miniTournament;
    OnTournament onTournament;
    BriririaToolbar briririaToolbar;
    BriririaApplication application;
    /**
     * Kept as a field because the check button's listener reads it after onCreate to choose the
     * calculation.
     */
    String tournamentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_distribution_calculator);

        application = (BriririaApplication) getApplicationContext();

        briririaToolbar = findViewById(R.id.ztoolbar);

        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.prize_distribution_title));
        briririaToolbar.setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });
        headerTextView = findViewById(R.id.headerTextView);
        errorTextView = findViewById(R.id.errorTextView);
        checkPrizeDistributionButtonTextView = findViewById(R.id.checkPrizeDistributionButtonTextView);
        prizeDistributionRecyclerView = findViewById(R.id.prizeDistributionRecyclerView);
        checkPrizeDistributionButton = findViewById(R.id.checkPrizeDistributionButton);
        numberEditText = findViewById(R.id.numberEditText);
        attemptsNumberEditText = findViewById(R.id.attemptsNumberEditText);
        attemptsFieldLayout = findViewById(R.id.attemptsFieldLayout);
        spacer = findViewById(R.id.spacer);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        prizeDistributionRecyclerView.setHasFixedSize(true);
        prizeDistributionRecyclerView.setLayoutManager(manager);

        // The tournament arrives as a JSON string and is decoded with Gson into the model class
        // that the type selects.
        String tournamentJson = getIntent().getStringExtra("tournament");
        tournamentType = getIntent().getStringExtra("tournamentType");

        if(tournamentJson != null && tournamentType.equals("mini-tournament")) {
            miniTournament = new Gson().fromJson(tournamentJson, MiniTournament.class);
            headerTextView.setText(getResources().getString(R.string.prize_distribution_header_mini_tournament));
            // For mini-tournaments, Done on the participant field triggers the calculation;
            // returning false leaves the action unconsumed, so the default IME handling still
            // runs.
            numberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        calculateDistributionMiniTournament();
                    }
                    return false;
                }
            });
        } else if(tournamentJson != null && tournamentType.equals("on-tournament")) {
            onTournament = new Gson().fromJson(tournamentJson, OnTournament.class);
            // On-tournaments also need an attempts count, so the attempts field and the spacer are
            // made visible; here Done is watched on the attempts field, not on the participant
            // field.
            attemptsFieldLayout.setVisibility(View.VISIBLE);
            spacer.setVisibility(View.VISIBLE);
            headerTextView.setText(getResources().getString(R.string.prize_distribution_header_on_tournament));
            attemptsNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        calculateDistributionOnTournament();
                    }
                    return false;
                }
            });
        } else {
            // Reached when the JSON is missing or the type is neither known value; the screen
            // closes.
            finish();
        }

        checkPrizeDistributionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type other than "mini-tournament" takes the on-tournament path, and the
                // keyboard is hidden after either calculation.
                if(tournamentType.equals("mini-tournament")) {
                    calculateDistributionMiniTournament();
                }else{
                    calculateDistributionOnTournament();
                }
                hideKeyBoard();
            }
        });
    }

    /**
     * Integer.valueOf throws for empty text, non-digits or values beyond int range, and the catch
     * turns each of these into the "valid number" error with the list hidden.
     */
    public void calculateDistributionMiniTournament(){
        Integer numberOfParticipants, potSize;
        try{
            numberOfParticipants = Integer.valueOf(numberEditText.getText().toString());
        } catch (Exception e){
            errorTextView.setVisibility(View.VISIBLE);
            prizeDistributionRecyclerView.setVisibility(View.GONE);
            errorTextView.setText(getResources().getString(R.string.prize_distribution_valid_number));
            return;
        }

        // A maximum of -1 means no limit; otherwise a count above the maximum puts that maximum
        // into the error text and stops.
        if(numberOfParticipants > miniTournament.getMaxParticipants() && miniTournament.getMaxParticipants() != -1){
            errorTextView.setVisibility(View.VISIBLE);
            prizeDistributionRecyclerView.setVisibility(View.GONE);
            errorTextView.setText(String.format(getResources().getString(R.string.prize_distribution_max_participants),miniTournament.getMaxParticipants()));
            return;
        }

        // Once the input passes validation, any earlier error is cleared and the list is shown
        // again before it is refilled.
        errorTextView.setVisibility(View.GONE);
        prizeDistributionRecyclerView.setVisibility(View.VISIBLE);

        //Calculate
        potSize  =  miniTournament.getBasePotSize() +
                    (numberOfParticipants * miniTournament.getEntryFee());

        // The minimum is applied before the maximum. Example: base 100, 10 participants and entry
        // fee 20 give 300; with minimum 500 and maximum 1000 the pot becomes 500.
        if(potSize < miniTournament.getMinPotSize())
            potSize = miniTournament.getMinPotSize();

        if(potSize > miniTournament.getMaxPotSize())
            potSize = miniTournament.getMaxPotSize();

        // The distribution map is keyed by participant thresholds. Sorting them in descending
        // order lets the loop take the largest threshold the count reaches. Example: keys 1, 5 and
        // 10 with 7 participants are tried as 10, 5, 1, and the tier under 5 is used.
        Integer[] ranks = miniTournament.getPrizeDistributions().keySet().toArray(new Integer[0]);
        Arrays.sort(ranks, Collections.reverseOrder());

        // If the count is below every key, no tier is reached and the list shows no prize rows.
        prizeDistributionRecyclerView.setAdapter(null);
        for(Integer rank : ranks){
            if(numberOfParticipants >= rank) {
                // The adapter receives the chosen tier's value and the clamped pot; turning them
                // into rows is left to PrizeDistributionAdapter.
                PrizeDistributionAdapter adapter = new PrizeDistributionAdapter(miniTournament.getPrizeDistributions().get(rank), potSize, this);
                prizeDistributionRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Follows the same steps as the mini-tournament calculation, except that the pot grows with
     * attempts rather than participants; the prize tier is still chosen by participants.
     */
    public void calculateDistributionOnTournament(){
        Integer numberOfParticipants, potSize, attempts = 0;
        try{
            numberOfParticipants = Integer.valueOf(numberEditText.getText().toString());
            // An empty attempts field leaves attempts at 0. The next check raises it to the
            // participant count and writes that value back into the field, so each participant
            // counts as at least one attempt. Example: 10 participants and an empty field give 10;
            // 10 and 25 keep 25.
            if(!attemptsNumberEditText.getText().toString().isEmpty())
                attempts = Integer.valueOf(attemptsNumberEditText.getText().toString());

            if(attempts < numberOfParticipants) {
                attempts = numberOfParticipants;
                attemptsNumberEditText.setText(numberOfParticipants.toString());
            }
        } catch (Exception e){
            errorTextView.setVisibility(View.VISIBLE);
            prizeDistributionRecyclerView.setVisibility(View.GONE);
            errorTextView.setText(getResources().getString(R.string.prize_distribution_valid_number));
            return;
        }


        if(numberOfParticipants > onTournament.getMaxParticipants() && onTournament.getMaxParticipants() != -1){
            errorTextView.setVisibility(View.VISIBLE);
            prizeDistributionRecyclerView.setVisibility(View.GONE);
            errorTextView.setText(String.format(getResources().getString(R.string.prize_distribution_max_participants),onTournament.getMaxParticipants()));
            return;
        }

        errorTextView.setVisibility(View.GONE);
        prizeDistributionRecyclerView.setVisibility(View.VISIBLE);

        //Calculate
        potSize  =  onTournament.getBasePotSize() +
                (attempts * onTournament.getEntryFee());

        // Example: base 0, 25 attempts and entry fee 10 give 250 before the same
        // minimum-then-maximum clamp.
        if(potSize < onTournament.getMinPotSize())
            potSize = onTournament.getMinPotSize();

        if(potSize > onTournament.getMaxPotSize())
            potSize = onTournament.getMaxPotSize();

        Integer[] ranks = onTournament.getPrizeDistributions().keySet().toArray(new Integer[0]);
        Arrays.sort(ranks, Collections.reverseOrder());

        // Clearing first keeps a previous result from staying on screen when no threshold is
        // reached.
        prizeDistributionRecyclerView.setAdapter(null);
        for(Integer rank : ranks){
            if(numberOfParticipants >= rank) {
                PrizeDistributionAdapter adapter = new PrizeDistributionAdapter(onTournament.getPrizeDistributions().get(rank), potSize, this);
                prizeDistributionRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Asks the input method manager to hide the soft keyboard for the participant field's
     * application window token, with no extra flags.
     */
    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(numberEditText.getApplicationWindowToken(), 0);
    }

    /**
     * Wraps the base context through LocaleHelper.onAttach, so resources resolve against the
     * context that helper returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

}
