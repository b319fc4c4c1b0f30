/*
 * Outgoing auth payload for an ongoing tournament. It has the same fields and keys as
 * MiniTournamentOutAuthMessage, except that the tournament id goes under "t" instead of "l", and
 * the app instance id is again filled from FirebaseInstanceId.
 */
package in.bririria.gold.data.models.webSocket;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.annotations.SerializedName;

public class OnTournamentOutAuthMessage {
    @SerializedName("k")
    private String token;

    @SerializedName("t")
    private Long otid;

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
     * Fetches the instance id each time an object is built; the token, id and language are stored
     * as passed, including nulls.
     */
    public OnTournamentOutAuthMessage(String token, Long otid, String languagePreference) {
        this.token = token;
        this.otid = otid;
        this.languagePreference = languagePreference;
        this.appInstanceId = FirebaseInstanceId.getInstance().getId();
    }
}
