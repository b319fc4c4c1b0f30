/*
 * Holds the list of OnTournamentMin summaries returned for the lobby, alongside the shared
 * BaseResponse fields.
 */
package in.bririria.gold.data.models.tournaments.OnTournament;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class OnTournamentLobbyResponse extends BaseResponse {
    private ArrayList<OnTournamentMin> tournaments;
    public ArrayList<OnTournamentMin> getTournaments() {
        return tournaments;
    }
}
