/*
 * Response listing question factory topics, each an Integer id, a name and an active flag, plus
 * the inherited success and error fields.
 */
package in.bririria.gold.data.models.questionFactory;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class QuestionFactoryTopicsResponse extends BaseResponse {

    public static class Topic {
        public Integer topic;
        public String name;
        public boolean active;
    }

    public ArrayList<Topic> topics;

}
