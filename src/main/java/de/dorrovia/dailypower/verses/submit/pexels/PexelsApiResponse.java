/*
 * Holds one page of a Pexels reply as Gson reads it: the total match count and the photos of that
 * page.
 */
package de.dorrovia.dailypower.verses.submit.pexels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PexelsApiResponse {

    @SerializedName("total_results")
    private final int totalResults;

    /**
     * Filled from the JSON key photos; PexelsImageLoader maps each entry to a VerseImage.
     */
    @SerializedName("photos")
    private final List<PexelsImage> images;

    public PexelsApiResponse(int totalResults, List<PexelsImage> images) {
        this.totalResults = totalResults;
        this.images = images;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public List<PexelsImage> getImages() {
        return images;
    }
}
