/*
 * Response carrying question factory questions plus the inherited success and error fields; the
 * list is read-only here.
 */
package in.bririria.gold.data.models.questionFactory;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class QuestionFactoryListQuestionsResponse extends BaseResponse {
    private ArrayList<QuestionFactoryQuestion> questions;

    public ArrayList<QuestionFactoryQuestion> getQuestions() {
        return questions;
    }

}
