/*
 * Incoming tournament-info frame that adds the registration count, read from key "c", to the base
 * message fields.
 */
package in.bririria.gold.data.models.webSocket;

import com.google.gson.annotations.SerializedName;

public class InTournamentInfoMessage extends InMessage {
    @SerializedName("c")
    public int numRegistrations;
}
