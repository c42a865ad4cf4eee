/*
 * Holds one page of Pixabay search results as parsed from JSON: two hit counts and the list of
 * images.
 */
package de.dorrovia.dailypower.verses.submit.pixabay;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PixabayApiResponse {

    private final int totalHits;
    /**
     * Gson fills this list from the JSON array named "hits"; the two count fields match their JSON
     * keys by name.
     */
    @SerializedName("hits")
    private final List<PixabayImage> pixabayImages;
    private final int total;

    public PixabayApiResponse(int totalHits, @NonNull List<PixabayImage> pixabayImages, int total) {
        this.totalHits = totalHits;
        this.pixabayImages = pixabayImages;
        this.total = total;
    }

    public int getTotalHits() {
        return totalHits;
    }

    public List<PixabayImage> getPixabayImages() {
        return pixabayImages;
    }

    public int getTotal() {
        return total;
    }
}
