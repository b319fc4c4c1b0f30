/*
 * Outgoing answer payload. It carries the question index, the chosen option index, a skip flag,
 * the client's response time and an error code, each under its short JSON key.
 */
package in.bririria.gold.data.models.webSocket;

import com.google.gson.annotations.SerializedName;

public class OutAnswerMessage {

    @SerializedName("g")
    private Integer index;

    @SerializedName("h")
    private Integer answerIndex;

    /**
     * A primitive boolean, so it always has a value (false by default), while the Integer and Long
     * fields can be null.
     */
    @SerializedName("i")
    private boolean isSkipped;

    @SerializedName("q")
    private Long clientResponseTime;

    @SerializedName("ad")
    private Integer errorCode;

    public OutAnswerMessage(Integer index, Integer answerIndex, boolean isSkipped,
                            Long clientResponseTime, Integer errorCode) {
        this.index = index;
        this.answerIndex = answerIndex;
        this.isSkipped = isSkipped;
        this.clientResponseTime = clientResponseTime;
        this.errorCode = errorCode;
    }
}
