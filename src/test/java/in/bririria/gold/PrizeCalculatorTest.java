/*
 * Drives the prize calculator through Robolectric, both when a tournament's details screen opens
 * it and when it is launched directly with a tournament's JSON, and checks the rank rows it lists.
 * Each test gets a fresh AppRun from setUp, and tearDown stops it. The check helper types a player
 * count and taps the button; assertPrizes or assertRefused then read what the screen shows. PRIZES
 * is spliced into every tournament's JSON, so all cases share one pot rule and three tiers, and
 * the numbers in the comments are traced from it.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.idle;
import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.PrizeDistributionCalculatorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The prize calculator (INVENTORY J2.11): the prize for each rank, worked out on the device. */
@RunWith(RobolectricTestRunner.class)
public class PrizeCalculatorTest {

    /** Pot: ₹100 base + ₹10 a player, kept within ₹200 to ₹5000; tiers from 2, 10 and 50 players. */
    private static final String PRIZES = "\"dynamicPrizeDistribution\":true,\"basePotSize\":1000,\"entryFee\":100,"
            + "\"minPotSize\":2000,\"maxPotSize\":50000,\"maxParticipants\":1000,\"numRegistrations\":12,\"prizeDistributions\":{"
            + "\"2\":[{\"startRank\":1,\"endRank\":2,\"value\":100}],"
            + "\"10\":[{\"startRank\":1,\"endRank\":2,\"value\":60},{\"startRank\":2,\"endRank\":4,\"value\":20}],"
            + "\"50\":[{\"startRank\":1,\"endRank\":2,\"value\":40},{\"startRank\":2,\"endRank\":11,\"value\":5},"
            + "{\"startRank\":11,\"endRank\":21,\"value\":0,\"tickets\":2}]}";

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void calculatorOpensFromATournamentsPrizeTable() {
        run.startToHomeWhatsNewSeen();
        // The details, membership, leaderboard and insurance-unit requests are all answered, so
        // the details screen can finish loading before the dynamic prize row is awaited.
        run.server.answer("GET", "/v1.0/mini-tournament/en/79", "{\"success\":true,\"mtid\":79,\"name\":\"Quiz 79\","
                + "\"startTime\":{{now+3600000}},\"endTime\":{{now+3900000}}," + PRIZES + "}");
        run.server.answer("GET", "/v1.0/mini-tournament/en/79/users/me", "{\"success\":true}");
        run.server.answer("GET", "/v1.0/mini-tournament/en/79/leaderboard", "{\"success\":true,\"leaderboard\":[]}");
        run.server.answer("GET", "/v1.0/user/me/insuranceUnits", "{\"success\":true}");
        MiniTournamentDetailsActivity details = AppRun.launch(MiniTournamentDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MiniTournamentDetailsActivity.class).putExtra("tournamentId", 79L));
        AppRun.waitUntil(() -> details.findViewById(R.id.dynamicPrizeDistributionInfoRow).getVisibility() == View.VISIBLE);

        // The learn-more link opens the calculator, and follow hands back the screen the details
        // activity started.
        details.findViewById(R.id.learnMoreButtonTextView).performClick();
        PrizeDistributionCalculatorActivity calculator = (PrizeDistributionCalculatorActivity) AppRun.follow(details);
        assertEquals(calculator.getString(R.string.prize_distribution_header_mini_tournament), text(calculator.findViewById(R.id.headerTextView)));
        // A mini tournament has no attempts, so its attempts field stays hidden; the on-tournament
        // case below shows it.
        assertEquals(View.GONE, calculator.findViewById(R.id.attemptsFieldLayout).getVisibility());

        check(calculator, "25");                       // ₹100 + 25 x ₹10 = ₹350 in the pot, tier 10
        // Tier 10 gives rank 1 sixty percent of ₹350, which is ₹210, and ranks 2 and 3 twenty
        // percent each, which is ₹70. The tier's endRank 4 is exclusive, so the row reads 2 - 3.
        assertPrizes(calculator, "1", "₹ 210", "2 - 3", "₹ 70");
    }

    /**
     * The pot is the base plus a fee per player (per attempt for an on-tournament, at least one a
     * player), kept within its bounds; the tier is the largest one the players reach, and below every
     * tier there is no prize; a number past the cap or no number at all is refused.
     */
    @Test
    public void prizesFollowThePotAndTheTier() {
        PrizeDistributionCalculatorActivity mini = open("mini-tournament", "{\"mtid\":79," + PRIZES + "}");
        check(mini, "5");                              // ₹150 is under the minimum pot of ₹200
        // Tier 2 gives rank 1 the whole raised pot of ₹200.
        assertPrizes(mini, "1", "₹ 200");
        check(mini, "60");                             // ₹700, tier 50
        // Tier 50 on ₹700: 40% is ₹280, 5% is ₹35 for ranks 2 to 10, and ranks 11 to 20 carry
        // value 0 with 2 tickets, so the money column shows the ticket count.
        assertPrizes(mini, "1", "₹ 280", "2 - 10", "₹ 35", "11 - 20", "2");
        // Row 2 is the ticket tier, and its ticket icon must be shown.
        assertEquals(View.VISIBLE, row(mini, 2).findViewById(R.id.ticketImageView).getVisibility());
        check(mini, "1");                              // below every tier: not the table of 60 players
        assertPrizes(mini);
        check(mini, "600");                            // ₹6100 is over the maximum pot of ₹5000
        // The capped pot of ₹5000 takes the tier 50 shares: 40% is ₹2000 and 5% is ₹250.
        assertPrizes(mini, "1", "₹ 2000", "2 - 10", "₹ 250", "11 - 20", "2");
        check(mini, "1001");
        // 1001 is one past maxParticipants 1000, and the error text formats that cap into the
        // string resource.
        assertRefused(mini, String.format(mini.getString(R.string.prize_distribution_max_participants), 1000));
        check(mini, "");
        assertRefused(mini, mini.getString(R.string.prize_distribution_valid_number));
        EditText players = mini.findViewById(R.id.numberEditText);
        // The keyboard's Done action must run the same check as the button: 10 players give ₹200,
        // tier 10, so 60% is ₹120 and 20% is ₹40.
        players.setText("10");
        players.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(50);
        assertPrizes(mini, "1", "₹ 120", "2 - 3", "₹ 40");

        PrizeDistributionCalculatorActivity on = open("on-tournament", "{\"otid\":80," + PRIZES + "}");
        assertEquals(View.VISIBLE, on.findViewById(R.id.attemptsFieldLayout).getVisibility());
        check(on, "20");                               // no attempts given: one a player, ₹300
        // With the attempts field left empty, the screen fills it with the player count, one
        // attempt for each player.
        assertEquals("20", text(on.findViewById(R.id.attemptsNumberEditText)));
        assertPrizes(on, "1", "₹ 180", "2 - 3", "₹ 60");
        ((EditText) on.findViewById(R.id.attemptsNumberEditText)).setText("90");
        check(on, "20");                               // ₹100 + 90 x ₹10 = ₹1000, still tier 10
        // Sixty and twenty percent of ₹1000.
        assertPrizes(on, "1", "₹ 600", "2 - 3", "₹ 200");
        // The tier follows players, not attempts, so one player is still below tier 2 even with 90
        // attempts in the field.
        check(on, "1");
        assertPrizes(on);
    }

    /** The calculator as a prize table's "learn more" opens it. */
    private static PrizeDistributionCalculatorActivity open(String type, String tournament) {
        // The type and the raw tournament JSON travel as the extras tournamentType and tournament.
        return AppRun.launch(PrizeDistributionCalculatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrizeDistributionCalculatorActivity.class)
                        .putExtra("tournamentType", type).putExtra("tournament", tournament));
    }

    /**
     * Sets the player count, taps the check button, then calls idle(50) before any assertion reads
     * the screen.
     */
    private static void check(PrizeDistributionCalculatorActivity calculator, String players) {
        ((EditText) calculator.findViewById(R.id.numberEditText)).setText(players);
        calculator.findViewById(R.id.checkPrizeDistributionButton).performClick();
        idle(50);
    }

    /**
     * rankAndPrize alternates a rank label and a money text. With no arguments it expects an empty
     * but visible list, and it counts a null adapter as zero rows. The error line must be hidden
     * in every case.
     */
    private static void assertPrizes(PrizeDistributionCalculatorActivity calculator, String... rankAndPrize) {
        assertEquals(View.GONE, calculator.findViewById(R.id.errorTextView).getVisibility());
        RecyclerView list = calculator.findViewById(R.id.prizeDistributionRecyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(rankAndPrize.length / 2, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
        for (int i = 0; i < rankAndPrize.length / 2; i++) {
            View row = row(calculator, i);
            assertEquals(rankAndPrize[2 * i], text(row.findViewById(R.id.rankTextView)));
            assertEquals(rankAndPrize[2 * i + 1], text(row.findViewById(R.id.moneyTextView)));
        }
    }

    /**
     * A refusal shows the exact error text and hides the list, so stale rows from an earlier check
     * cannot pass for a result.
     */
    private static void assertRefused(PrizeDistributionCalculatorActivity calculator, String error) {
        assertEquals(View.VISIBLE, calculator.findViewById(R.id.errorTextView).getVisibility());
        assertEquals(error, text(calculator.findViewById(R.id.errorTextView)));
        assertEquals(View.GONE, calculator.findViewById(R.id.prizeDistributionRecyclerView).getVisibility());
    }

    private static View row(PrizeDistributionCalculatorActivity calculator, int position) {
        // Screens.scrolledTo is given the list and the position, so rows that are off screen can
        // be read too.
        return Screens.scrolledTo(calculator.findViewById(R.id.prizeDistributionRecyclerView), position);
    }
}
