/*
 * Callbacks a VerseLoader reports through: start, then the verses or an error.
 */
package de.dorrovia.dailypower.verses;

import java.util.List;

public interface VerseLoaderListener {

    void onStartLoadingVerses();

    void onLoadingVersesSuccessful(List<Verse> verses);

    void onLoadingVersesFailed(Throwable error);
}
