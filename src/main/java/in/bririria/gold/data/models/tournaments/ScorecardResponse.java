/*
 * Response holding a per-question scorecard; each entry carries the question content plus read and
 * response timestamps, response and answer indices, and a factor.
 */
package in.bririria.gold.data.models.tournaments;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class ScorecardResponse extends BaseResponse {

    public static class ScorecardEntry  {
        public boolean isSkipped;
        public Long readTimestamp;
        public Integer index;
        public Integer factor;
        public Long responseTimestamp;
        public Integer responseIndex;
        public Integer answerIndex;
        public String question;
        public Metadata questionMetadata;
        public ArrayList<String> options;
        public ArrayList<Metadata> optionsMetadata;
        public String encryptionKey;
        public int leftPad;

        public Long getResponseTime() {
            // Call only when isSkipped() is false, since it unboxes both timestamps. Example: read
            // 12000 and response 12500 give 500 / 10 = 50.
            return (responseTimestamp - readTimestamp) / 10;
        }

        public boolean isSkipped() {
            // Treats an entry as skipped when the flag is set or either timestamp is missing.
            return isSkipped || responseTimestamp == null || readTimestamp == null;
        }
    }

    public ArrayList<ScorecardEntry> scorecard;
}
