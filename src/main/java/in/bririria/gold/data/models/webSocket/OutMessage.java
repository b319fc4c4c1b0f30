/*
 * Envelope for outgoing socket frames, with a method code under "a" and an optional payload under
 * "b". The payload is turned into a JsonObject when the envelope is built.
 */
package in.bririria.gold.data.models.webSocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class OutMessage {

    @SerializedName("a")
    public Integer method;

    @SerializedName("b")
    public JsonObject data;

    /**
     * Builds a frame with no payload; data stays null.
     */
    public OutMessage(Integer method) {
        this.method = method;
    }

    public <T> OutMessage(Integer method, T data) {
        this.method = method;
        Gson gson = new Gson();
        this.data = gson.fromJson(gson.toJson(data), JsonObject.class);
    }
}
