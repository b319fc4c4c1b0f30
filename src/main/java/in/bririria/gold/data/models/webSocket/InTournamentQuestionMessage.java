/*
 * Gson model for one incoming tournament question. It holds the question text, its index and
 * factor, the option strings, and media metadata for both the question and each option. It also
 * carries an encryption key and a left-pad value, which are taken from the frame exactly as sent.
 */
package in.bririria.gold.data.models.webSocket;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InTournamentQuestionMessage extends InMessage {
    /**
     * The same key "g" is used by OutAnswerMessage, so an answer can send this index back under
     * the key it arrived with.
     */
    @SerializedName("g")
    public Integer index;
    @SerializedName("f")
    public Integer factor;
    @SerializedName("d")
    public String question;
    @SerializedName("z")
    public Metadata questionMetadata;

    /**
     * A non-static inner class whose image and audio strings, read from keys "ab" and "ac", are
     * package-private and are read through the getters.
     */
    public class Metadata{
        @SerializedName("ab")
        String image;
        @SerializedName("ac")
        String audio;

        public String getImage() {
            return image;
        }

        public String getAudio() {
            return audio;
        }
    }

    @SerializedName("e")
    public ArrayList<String> options;

    /**
     * Each entry is a Metadata object; the list comes from key "aa", separate from the option
     * strings under "e".
     */
    @SerializedName("aa")
    public ArrayList<Metadata> optionsMetadata;

    @SerializedName("x")
    public String encryptionKey;

    @SerializedName("y")
    public int leftPad;
}
