package de.dorrovia.dailypower.verses.submit.pixabay;

/**
 * One hit of a Pixabay response. Gson reads the fields under their own names, so the JSON keys
 * previewURL and webformatURL keep their capitals.
 */
public class PixabayImage {

    private final int id;
    private final String previewURL;
    private final String webformatURL;

    public PixabayImage(int id, String previewURL, String webformatURL) {
        this.id = id;
        this.previewURL = previewURL;
        this.webformatURL = webformatURL;
    }

    public int getId() {
        return id;
    }

    /**
     * Low resolution image with a maximum width or height of 150 px.
     */
    public String getPreviewURL() {
        return previewURL;
    }

    /**
     * Medium sized image with a maximum width or height of 640 px.
     */
    public String getWebformatURL() {
        return webformatURL;
    }
}
