package in.bririria.gold.data.models.misc;

/**
 * One drawer row: an icon resource and its label. Row 0 uses (0, "") as a placeholder for the logo.
 */
public class DrawerMenuItem {

    private int image;
    private String title;

    public DrawerMenuItem(int image, String title) {
        this.image = image;
        this.title = title;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
