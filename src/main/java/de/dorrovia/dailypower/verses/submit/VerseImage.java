package de.dorrovia.dailypower.verses.submit;

/**
 * An image offered for a verse, independent of the provider it comes from. The preview is the
 * small version shown in the chooser, the url the large one that is downloaded and cropped.
 */
public class VerseImage {

    private final int id;
    private final String previewUrl;
    private final String url;

    public VerseImage(int id, String previewUrl, String url) {
        this.id = id;
        this.previewUrl = previewUrl;
        this.url = url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getUrl() {
        return url;
    }
}
