/*
 * Carries the rank returned for a relived score, alongside the shared BaseResponse fields.
 */
package in.bririria.gold.data.models.tournaments.MiniTournament;

import in.bririria.gold.data.models.misc.BaseResponse;

public class MiniTournamentReliveRankResponse extends BaseResponse {
    private Integer rank;

    public Integer getRank() {
        return rank;
    }
}
