package de.dorrovia.dailypower.fragments.verses;

import de.dorrovia.dailypower.verses.Verse;

import java.util.List;

/**
 * Interface to notify the caller that verse searching has started/stopped.
 *
 */

public interface VerseSearchListener {

    /**
     * Called when the searching of verses has started.
     *
     * @param allVerses all avaiblabe verses that should be filtered
     * @param search    the search query
     */
    List<Verse> onVerseSearchStart(List<Verse> allVerses, String search);

    /**
     * Called when th searching of verses has stopped.
     *
     * @param filteredVerses all verses that includes the search query
     */
    void onVerseSearchStop(List<Verse> filteredVerses);
}
