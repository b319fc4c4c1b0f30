/*
 * Carries a replay score to send in a request, set once at construction.
 */
package in.bririria.gold.data.models.tournaments.MiniTournament;

public class MiniTournamentUpdateReliveScoreRequest {
    public Long score;

    public MiniTournamentUpdateReliveScoreRequest(Long score) {
        this.score = score;
    }
}
