/*
 * Base model for incoming socket frames. Gson fills the numeric kind from key "a" and keeps the
 * payload under "b" as an untyped JsonObject until a caller asks for a concrete type.
 */
package in.bririria.gold.data.models.webSocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class InMessage {
    @SerializedName("a")
    public Integer method;

    /**
     * Starts as an empty object, so getData still has something to parse if a frame arrives
     * without a "b" key.
     */
    @SerializedName("b")
    private JsonObject data = new JsonObject();

    public <T> T getData(Class<T> responseType) {
        Gson gson = new Gson();
        return gson.fromJson(this.data.toString(), responseType);
    }
}
