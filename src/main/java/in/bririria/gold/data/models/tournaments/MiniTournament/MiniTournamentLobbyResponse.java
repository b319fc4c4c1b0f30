/*
 * Holds the list of MiniTournamentMin summaries returned for the lobby, alongside the shared
 * BaseResponse fields.
 */
package in.bririria.gold.data.models.tournaments.MiniTournament;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class MiniTournamentLobbyResponse extends BaseResponse {
    private ArrayList<MiniTournamentMin> tournaments;

    public ArrayList<MiniTournamentMin> getTournaments() {
        return tournaments;
    }
}
