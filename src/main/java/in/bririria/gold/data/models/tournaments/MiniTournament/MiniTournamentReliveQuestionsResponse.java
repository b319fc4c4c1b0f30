/*
 * Carries the questions for replaying a mini tournament, with an optional assets address. Each
 * ReliveQuestion holds a question, its options, an answer index, a factor, a key, a padding value
 * and metadata for the question and each option. All of these are exposed only through getters,
 * with no setters.
 */
package in.bririria.gold.data.models.tournaments.MiniTournament;

import in.bririria.gold.data.models.misc.BaseResponse;
import in.bririria.gold.data.models.tournaments.Metadata;

import java.util.ArrayList;

public class MiniTournamentReliveQuestionsResponse extends BaseResponse {

    private ArrayList<ReliveQuestion> questions;

    private String assetsUrl = "";


    public ArrayList<ReliveQuestion> getQuestions() {
        return questions;
    }


    public String getAssetsUrl() {
        return assetsUrl != null && assetsUrl.startsWith("https://") && assetsUrl.endsWith(".zip") ? assetsUrl : "";
    }


    public static class ReliveQuestion {
        String question;
        ArrayList<String> options;
        /**
         * The field initializer sets the factor to 1 unless the data overwrites it.
         */
        Integer factor = 1;
        String encryptionKey;
        Integer answerIndex;
        int leftPad;
        Metadata questionMetadata;
        ArrayList<Metadata> optionsMetadata;

        public String getQuestion() {
            return question;
        }

        public ArrayList<String> getOptions() {
            return options;
        }

        public Integer getFactor() {
            return factor;
        }

        public Integer getAnswerIndex() {
            return answerIndex;
        }

        public String getEncryptionKey() {
            return encryptionKey;
        }

        public int getLeftPad() {
            return leftPad;
        }

        public Metadata getQuestionMetadata() {
            return questionMetadata;
        }

        public ArrayList<Metadata> getOptionsMetadata() {
            return optionsMetadata;
        }
    }
}
