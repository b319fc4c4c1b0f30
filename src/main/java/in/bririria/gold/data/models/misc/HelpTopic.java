package in.bririria.gold.data.models.misc;

import java.util.ArrayList;

/**
 * One help desk entry: a heading, its expandable text, optional links and whether the support
 * e-mail button is shown. links and emailVisible stay null when the server leaves them out.
 */
public class HelpTopic {

    private String text;
    private String subText;
    private ArrayList<HelpTopicLink> links;
    private Boolean emailVisible;

    public String getText() {
        return text;
    }

    public String getSubText() {
        return subText;
    }

    public ArrayList<HelpTopicLink> getLinks() {
        return links;
    }

    public Boolean getEmailVisible() {
        return emailVisible;
    }
}
