/*
 * Receives an image load's start, then either its VerseImage list or the failure.
 */
package de.dorrovia.dailypower.verses.submit;

import java.util.List;

public interface ImageLoaderListener {
    void onStartLoadingImages();
    void onLoadingImagesSuccessful(List<VerseImage> images);
    void onLoadingImagesFailed(Throwable throwable);
}
