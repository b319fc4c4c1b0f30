/*
 * Pairs a registration code with a useTickets flag, both set in the constructor and public
 * afterwards.
 */
package in.bririria.gold.data.models.tournaments;

public class TournamentRegistrationRequest {
    public String registrationCode;
    public boolean useTickets;

    public TournamentRegistrationRequest(String registrationCode, boolean useTickets) {
        this.registrationCode = registrationCode;
        this.useTickets = useTickets;
    }
}
