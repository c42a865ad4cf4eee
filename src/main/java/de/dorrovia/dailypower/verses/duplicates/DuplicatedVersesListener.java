/*
 * Callbacks for a duplicate check: start, then the duplicates found or an error.
 */
package de.dorrovia.dailypower.verses.duplicates;

public interface DuplicatedVersesListener {

    void onStartCheckingDuplicates();

    void onCheckingDuplicatesSuccessful(DuplicatedVerses duplicates);

    void onCheckingDuplicatesFailed(Throwable error);

}
