/*
 * Carries a list of VerseImage entries as one image-loading result, which getImages returns
 * unchanged.
 */
package de.dorrovia.dailypower.verses.submit;

import java.util.List;

public class ImageApiResponse {
    private final List<VerseImage> images;

    public ImageApiResponse(List<VerseImage> images) {
        this.images = images;
    }

    public List<VerseImage> getImages() {
        return images;
    }
}
