/*
 * Response listing notification topics, each pairing an Integer id with a name.
 */
package in.bririria.gold.data.models.misc;

import java.util.ArrayList;

public class NotificationTopicsResponse extends BaseResponse {

    public static class Topic {
        public Integer topic;
        public String name;
    }

    public ArrayList<Topic> topics;

}
