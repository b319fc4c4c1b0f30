package in.bririria.gold.data.models.misc;

/**
 * A labelled link inside a help topic; the url is opened with ACTION_VIEW.
 */
public class HelpTopicLink {

    private String text;
    private String url;

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
