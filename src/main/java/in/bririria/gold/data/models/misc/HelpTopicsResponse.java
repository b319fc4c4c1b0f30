/*
 * Response with a list of help topics plus the inherited success and error fields; the list stays
 * null until set.
 */
package in.bririria.gold.data.models.misc;

import java.util.ArrayList;

public class HelpTopicsResponse extends BaseResponse {
    ArrayList<HelpTopic> topics;

    public ArrayList<HelpTopic> getTopics() {
        return topics;
    }

    public void setTopics(ArrayList<HelpTopic> topics) {
        this.topics = topics;
    }
}
