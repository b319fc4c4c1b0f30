/*
 * One question with its correct answer, a list of incorrect answers, a topic id and name, and a
 * qid. The three constructors fill different subsets: qid and topic only, nothing at all, or
 * question text with exactly three incorrect answers and a topic.
 */
package in.bririria.gold.data.models.questionFactory;

import java.util.Arrays;
import java.util.List;

public class QuestionFactoryQuestion {
    private String question;
    private String correct;
    private List<String> incorrect;
    private String topicName;
    private String qid;

    public String getQuestion() {
        return question;
    }

    public String getCorrect() {
        return correct;
    }

    public List<String> getIncorrect() {
        return incorrect;
    }

    public String getQid() {
        return qid;
    }

    public Integer getTopic() {
        return topic;
    }

    /**
     * Declared after its getter; only the constructors set it, since there is no setter.
     */
    private Integer topic;

    public void setQid(String qid) {
        this.qid = qid;
    }

    public QuestionFactoryQuestion(String qid, Integer topic) {
        this.qid = qid;
        this.topic = topic;
    }

    public QuestionFactoryQuestion() {
    }

    public QuestionFactoryQuestion(String question, String correct, String incorrect1, String incorrect2, String incorrect3, Integer topic) {
        this.question = question;
        this.correct = correct;
        // Arrays.asList gives a fixed-size list, so adding or removing incorrect answers later
        // throws; null arguments become null elements.
        this.incorrect = Arrays.asList(incorrect1, incorrect2, incorrect3);
        this.topic = topic;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
