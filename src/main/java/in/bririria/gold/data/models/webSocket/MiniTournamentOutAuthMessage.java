/*
 * Outgoing auth payload for a mini tournament. It carries the session token, the tournament id
 * under "l" and a language preference, together with fixed package, platform and version values
 * and this install's app instance id.
 */
package in.bririria.gold.data.models.webSocket;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.annotations.SerializedName;

public class MiniTournamentOutAuthMessage {

    @SerializedName("k")
    private String token;

    @SerializedName("l")
    private Long mtid;

    @SerializedName("m")
    private String languagePreference;

    @SerializedName("j")
    public String packageName = "in.bririria.gold";

    @SerializedName("n")
    public String platform = "android";

    @SerializedName("o")
    public Integer version = 98;

    @SerializedName("p")
    private String appInstanceId;

    /**
     * Reads the app instance id from FirebaseInstanceId at construction time, so each message
     * built here carries the id current at that moment.
     */
    public MiniTournamentOutAuthMessage(String token, Long mtid, String languagePreference) {
        this.token = token;
        this.mtid = mtid;
        this.languagePreference = languagePreference;
        this.appInstanceId = FirebaseInstanceId.getInstance().getId();
    }

}
