/*
 * Gson model for the two integer timeouts, read from keys "r" and "s", that the server sends for
 * the client's ping and pong.
 */
package in.bririria.gold.data.models.webSocket;

import com.google.gson.annotations.SerializedName;

public class InInitializedMessage {
    @SerializedName("r")
    public int preferredClientPingTimeout;
    @SerializedName("s")
    public int preferredClientPongTimeout;
}
