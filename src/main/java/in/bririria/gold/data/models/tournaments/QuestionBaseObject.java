/*
 * Builds one common question object from three sources: an in-tournament websocket message, a
 * relive question and a scorecard entry. Each static getQuestionObject overload copies its source
 * fields into a QuestionBaseObjectBuilder and calls create, which passes every collected value to
 * the constructor. Message option metadata is converted into this package's Metadata on the way,
 * while relive and scorecard option metadata already use it. Fields stay public and mutable after
 * creation, and setIndex lets an index be filled in afterwards, since the relive path leaves it
 * null.
 */
package in.bririria.gold.data.models.tournaments;

import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentReliveQuestionsResponse;
import in.bririria.gold.data.models.webSocket.InTournamentQuestionMessage;

import java.util.ArrayList;

public class QuestionBaseObject {
    public String question;
    public Metadata questionMetadata;
    public ArrayList<String> options;
    public ArrayList<Metadata> optionsMetadata;
    /**
     * Nullable: stays null when the builder's setIndex is never called.
     */
    public Integer index;
    public String encryptionKey;
    public int leftPad;

    public QuestionBaseObject(String question, Metadata questionMetadata, ArrayList<String> options, ArrayList<Metadata> optionsMetadata, Integer index, String encryptionKey, int leftPad) {
        this.question = question;
        this.questionMetadata = questionMetadata;
        this.options = options;
        this.optionsMetadata = optionsMetadata;
        this.index = index;
        this.encryptionKey = encryptionKey;
        this.leftPad = leftPad;
    }

    /**
     * Uses setMessageOptionsMetadata, the converting variant, because the message carries its own
     * Metadata type; a null list there leaves optionsMetadata null.
     */
    public static QuestionBaseObject getQuestionObject(InTournamentQuestionMessage message) {
        return new QuestionBaseObjectBuilder()
                .setQuestion(message.question)
                .setQuestionMetadata(message.questionMetadata)
                .setOptions(message.options)
                .setMessageOptionsMetadata(message.optionsMetadata)
                .setIndex(message.index)
                .setEncryptionKey(message.encryptionKey)
                .setLeftPad(message.leftPad)
                .create();
    }

    /**
     * Sets no index, so the result has a null index; every other field comes from the relive
     * question's getters.
     */
    public static QuestionBaseObject getQuestionObject(MiniTournamentReliveQuestionsResponse.ReliveQuestion question) {
        return new QuestionBaseObjectBuilder()
                .setQuestion(question.getQuestion())
                .setQuestionMetadata(question.getQuestionMetadata())
                .setOptions(question.getOptions())
                .setOptionsMetadata(question.getOptionsMetadata())
                .setEncryptionKey(question.getEncryptionKey())
                .setLeftPad(question.getLeftPad())
                .create();
    }

    /**
     * Copies all seven fields straight across; the scorecard entry already holds this package's
     * Metadata for both metadata fields.
     */
    public static QuestionBaseObject getQuestionObject(ScorecardResponse.ScorecardEntry question) {
        return new QuestionBaseObjectBuilder()
                .setQuestion(question.question)
                .setQuestionMetadata(question.questionMetadata)
                .setOptions(question.options)
                .setOptionsMetadata(question.optionsMetadata)
                .setIndex(question.index)
                .setEncryptionKey(question.encryptionKey)
                .setLeftPad(question.leftPad)
                .create();
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Collects values through chained setters that each return the builder; any value not set
     * stays null, or 0 for leftPad. Each create call makes a new object from the builder's current
     * values, so one builder can produce several objects.
     */
    public static class QuestionBaseObjectBuilder {
        private String question;
        private Metadata questionMetadata;
        private ArrayList<String> options;
        private ArrayList<Metadata> optionsMetadata;
        private Integer index;
        private String encryptionKey;
        private int leftPad;

        public QuestionBaseObjectBuilder setQuestion(String question) {
            this.question = question;
            return this;
        }

        public QuestionBaseObjectBuilder setQuestionMetadata(Metadata questionMetadata) {
            this.questionMetadata = questionMetadata;
            return this;
        }

        /**
         * Converts the message metadata into a new Metadata with the same image and audio; a null
         * argument leaves any earlier value in place rather than clearing it.
         */
        public QuestionBaseObjectBuilder setQuestionMetadata(InTournamentQuestionMessage.Metadata questionMetadata) {
            if (questionMetadata != null)
                this.questionMetadata = new Metadata(questionMetadata.getImage(), questionMetadata.getAudio());
            return this;
        }

        public QuestionBaseObjectBuilder setOptions(ArrayList<String> options) {
            this.options = options;
            return this;
        }

        /**
         * Takes already-converted Metadata as is. It has its own name apart from the message-type
         * version, because both take an ArrayList and would clash after type erasure.
         */
        public QuestionBaseObjectBuilder setOptionsMetadata(ArrayList<Metadata> optionsMetadata) {
            this.optionsMetadata = optionsMetadata;
            return this;
        }

        /**
         * Null input leaves the field unchanged. Null elements stay null in their place, so each
         * entry keeps the position of its option.
         */
        public QuestionBaseObjectBuilder setMessageOptionsMetadata(ArrayList<InTournamentQuestionMessage.Metadata> optionsMetadata) {
            if (optionsMetadata != null) {
                // A fresh list replaces any earlier one, so the builder never writes into the
                // caller's list.
                this.optionsMetadata = new ArrayList<>();
                for (InTournamentQuestionMessage.Metadata metadata: optionsMetadata) {
                    // Example: a list [m1, null, m3] becomes [Metadata(m1), null, Metadata(m3)],
                    // three entries in the same order.
                    this.optionsMetadata.add(metadata != null ? new Metadata(metadata.getImage(), metadata.getAudio()) : null);
                }
            }
            return this;
        }

        public QuestionBaseObjectBuilder setIndex(Integer index) {
            this.index = index;
            return this;
        }

        public QuestionBaseObjectBuilder setEncryptionKey(String encryptionKey) {
            this.encryptionKey = encryptionKey;
            return this;
        }

        public QuestionBaseObjectBuilder setLeftPad(int leftPad) {
            this.leftPad = leftPad;
            return this;
        }

        public QuestionBaseObject create() {
            // Lists go into the new object by reference, not copied, so it shares its options list
            // with whatever was given to setOptions.
            return new QuestionBaseObject(question, questionMetadata, options, optionsMetadata, index, encryptionKey, leftPad);
        }
    }
}
