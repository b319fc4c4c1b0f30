/*
 * A pair of image and audio strings set in the constructor; there are no setters, only getters.
 */
package in.bririria.gold.data.models.tournaments;

public class Metadata {

    String image;
    String audio;

    public String getImage() {
        return image;
    }

    public String getAudio() {
        return audio;
    }

    public Metadata(String image, String audio) {
        this.image = image;
        this.audio = audio;
    }
}
