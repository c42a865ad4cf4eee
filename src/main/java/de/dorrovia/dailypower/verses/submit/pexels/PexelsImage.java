package de.dorrovia.dailypower.verses.submit.pexels;

import com.google.gson.annotations.SerializedName;

/**
 * One photo of a Pexels response. The JSON key "src" holds the urls of the photo's sizes.
 */
public class PexelsImage {

    private final int id;

    @SerializedName("src")
    private final Source source;

    public PexelsImage(int id, Source source) {
        this.id = id;
        this.source = source;
    }

    public int getId() {
        return id;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Of the sizes Pexels offers, only small and large are read.
     */
    public static class Source {

        private final String small;
        private final String large;

        public Source(String small, String large) {
            this.small = small;
            this.large = large;
        }

        public String getSmall() {
            return small;
        }

        public String getLarge() {
            return large;
        }
    }
}
