/*
 * Holds a banner list response: a list of banner entries, each with display strings, two ad flags,
 * a target url and an optional dialog description, on top of the inherited success and error
 * fields.
 */
package in.bririria.gold.data.models.misc;

import java.util.ArrayList;

public class BannerResponse extends BaseResponse {

    public static class BannerEntry {
        public String id = "";
        public String buttonText = "";
        public String imageUrl = "";
        public String text = "";
        public String subText = "";
        public boolean isAd;
        public boolean isBriririaGoldAd;
        public String url = "";
        public DialogDescription dialog;
    }

    public static class DialogDescription {
        public String text;
        public String okText;
        public String cancelText;
    }

    private ArrayList<BannerEntry> banners;

    public ArrayList<BannerEntry> getBanners() {
        return banners;
    }

}
